/*
 * Shared static helpers for integration tests of the PIX HL7 handling. A static initializer loads
 * test properties and sets up the DTO layer. Two factories open HL7 connections to hosts named in
 * those properties. The other methods query the database to check patients, their identifiers,
 * relation rows between patient pairs and audit records. Most query helpers build a fresh
 * DtoConnect, call create(), describe the rows with a Filter (a root handle element plus optional
 * joins and AND conditions) and read the matches with DtoSqlFetcher.all(). clearTables drops and
 * recreates the patient-related tables.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.GenericParser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.manager.HL7DeviceManager;
import com.spirit.hl7v2.protocol.TmedLowerLayerProtocol;
import com.spirit.junit.TestTools;
import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.cldtopix.shared.DtoInfoFacPIX;
import com.melvitro.dto.base.DtoGroupUtil;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.creator.DtoCreatorFacPIX;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.log.AuditObjectDtoHandle;
import com.melvitro.dto.log.AuditParticipantDtoHandle;
import com.melvitro.dto.log.AuditTrailDto;
import com.melvitro.dto.log.AuditTrailDtoHandle;
import com.melvitro.dto.pix.DeclaredDifferentDtoHandle;
import com.melvitro.dto.pix.DeclaredSameDtoHandle;
import com.melvitro.dto.pix.IdentityDomainDtoHandle;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixDtoHandle;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pix.PixPatientDtoHandle;
import com.melvitro.dto.pix.PotentialDuplicateDtoHandle;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.mapping.HL72DTO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.junit.Assert;

/**
 * Extends TestTools, which supplies the getInputStream call used by the static initializer to
 * locate the properties file.
 */
public class CommonTests extends TestTools {

    /**
     * Shared, public and mutable: the connection factories read host and port keys from it. It
     * stays empty if loading fails, so getProperty then returns null.
     */
    static public Properties props = new Properties();

    static {
        // If loading throws, the DTO initialisation calls below are skipped too, because they sit
        // in the same try. The failure is only printed, so the class still loads and errors
        // surface later. For example, Integer.parseInt(null) in getHL7Connection then throws
        // NumberFormatException.
        try {
            //Loading properties in the static space
            props.load(getInputStream("testData/test.properties"));
            System.out.println("test.properties found.");
            System.out.println("Properties used:");
            // Prints each key and value to stdout so a test log shows which settings were in
            // effect; Properties gives no defined key order.
            Enumeration iter = props.keys();
            while (iter.hasMoreElements()) {
                String element = (String) iter.nextElement();
                System.out.println(element + "=" + props.getProperty(element));
            }

            // Runs once per class load, before any helper here can be called, and only after the
            // properties loaded without an exception.
            DtoGroupUtil.init(new DtoCreatorFacPIX());
            DtoInfoFacPIX.getInstance();
        } catch (FileNotFoundException e) {
            System.out.println("File test.properties NOT FOUND!!!");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("Exception loading test.properties!!!");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a plain socket to PIX_HL7_HOST and PIX_HL7_PORT and wraps it in a HAPI Connection with
     * a generic parser and the lower layer protocol, with exit logging turned off. activate() is
     * called before the connection is returned, so the caller receives a live connection and must
     * close it.
     */
    public static Connection getHL7Connection() throws Exception {
        Socket s = new Socket(props.getProperty("PIX_HL7_HOST"), Integer.parseInt(props.getProperty("PIX_HL7_PORT")));
        TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
        llp.setLogOnExit(false);

        Connection c = new Connection(new GenericParser(), llp, s);
        c.activate();
        return c;
    }
    /**
     * Built the same way as getHL7Connection, but from the _NOTIFICATION host and port keys, so it
     * opens a second, separate socket.
     */
    public static Connection getHL7ConnectionNotification() throws Exception {
        Socket s = new Socket(props.getProperty("PIX_HL7_HOST_NOTIFICATION"), Integer.parseInt(props.getProperty("PIX_HL7_PORT_NOTIFICATION")));
        TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
        llp.setLogOnExit(false);

        Connection c = new Connection(new GenericParser(), llp, s);
        c.activate();
        return c;
    }

    /**
     * The current connect value of DTO group 2 is read before anything can fail, so the finally
     * block restores exactly the prior value even when dropping or creating tables throws.
     */
    public static void clearTables() throws Exception {
        int tmp = DataSourceCfgs.instance().getDsCfgForDtoGroup(2).getEjbConnectValue();
        try {

            // temporarily switch the connect value; restored in finally
            DataSourceCfgs.instance().getDsCfgForDtoGroup(2).setEjbConnectValue(2);

            DtoConnect connect = new DtoConnect();
            connect.create(1);

            // Drop and create use the same list, so each of these six tables is dropped and
            // rebuilt empty. A table whose handle is not in this list keeps its rows between
            // tests.
            Vector to_drop_and_create = new Vector();
            to_drop_and_create.add(new PixPatientDtoHandle());
            to_drop_and_create.add(new PixDtoHandle());
            to_drop_and_create.add(new IdentityDomainDtoHandle());
            to_drop_and_create.add(new PotentialDuplicateDtoHandle());
            to_drop_and_create.add(new DeclaredDifferentDtoHandle());
            to_drop_and_create.add(new DeclaredSameDtoHandle());

            connect.dropTables(to_drop_and_create);

            connect.createTables(to_drop_and_create);
        }
        finally {
            DataSourceCfgs.instance().getDsCfgForDtoGroup(2).setEjbConnectValue(tmp);
        }
    }

    /**
     * Builds a filter from the patient's fields through HL72DTO, passing false through unchanged.
     * Exactly one match is required: zero or two or more rows fail an assertion with
     * AssertionError before get(0) is reached.
     */
    public static PixPatientDto retrievePixPatient(PixPatientDto pat) throws Exception {
        DtoConnect connect = new DtoConnect();
        connect.create();

        Filter f = HL72DTO.mapPixPatient2PixPatientFilter(pat, false);
        ArrayList<PixPatientDto> patients = new DtoSqlFetcher(connect, f).all();
        Assert.assertTrue("Patient Not Found In DB!!", patients.size() > 0);
        Assert.assertTrue("More than one Patient Found in DB!!", patients.size() == 1);

        return patients.get(0);
    }

    /**
     * Looks for a potential-duplicate row linking the two patients by primary key. The condition
     * on field 1 uses pat1 and the condition on field 2 uses pat2, ANDed together. Swapping the
     * arguments therefore queries the opposite pairing and can return false for a row stored the
     * other way round. Returns true on one or more matches.
     */
    public static boolean checkifDuplicateExists(PixPatientDto pat1, PixPatientDto pat2) throws Exception {
        DtoConnect connect = new DtoConnect();
        connect.create();

        Filter result = new Filter();
        FilterElement el = result.createFetchResultAndRelation(new PotentialDuplicateDtoHandle());
        el.createANDFilterGroup(new FilterValue(1, "=", pat1.getPk()));
        el.createANDFilterGroup(new FilterValue(2, "=", pat2.getPk()));

        ArrayList patients = new DtoSqlFetcher(connect, result).all();

        return patients.size() > 0;
    }

    /**
     * Runs the same potential-duplicate query as checkifDuplicateExists, and argument order
     * matters in the same way.
     */
    public static boolean checkifPotentialDuplicateExists(PixPatientDto pat1, PixPatientDto pat2) throws Exception {
        DtoConnect connect = new DtoConnect();
        connect.create();

        Filter result = new Filter();
        FilterElement el = result.createFetchResultAndRelation(new PotentialDuplicateDtoHandle());
        el.createANDFilterGroup(new FilterValue(1, "=", pat1.getPk()));
        el.createANDFilterGroup(new FilterValue(2, "=", pat2.getPk()));

        ArrayList patients = new DtoSqlFetcher(connect, result).all();

        return patients.size() > 0;
    }

    /**
     * Pair check against the declared-different table. As with the other pair checks, pat1 and
     * pat2 fill fixed conditions, so (a, b) and (b, a) are different queries.
     */
    public static boolean checkifDeclaredDifferentExists(PixPatientDto pat1, PixPatientDto pat2) throws Exception {
        DtoConnect connect = new DtoConnect();
        connect.create();

        Filter result = new Filter();
        FilterElement el = result.createFetchResultAndRelation(new DeclaredDifferentDtoHandle());
        el.createANDFilterGroup(new FilterValue(1, "=", pat1.getPk()));
        el.createANDFilterGroup(new FilterValue(2, "=", pat2.getPk()));

        ArrayList patients = new DtoSqlFetcher(connect, result).all();

        return patients.size() > 0;
    }

    /**
     * Pair check against the declared-same table; returns true when at least one row links pat1 to
     * pat2 in that order.
     */
    public static boolean checkifDeclaredSameExists(PixPatientDto pat1, PixPatientDto pat2) throws Exception {
        DtoConnect connect = new DtoConnect();
        connect.create();

        Filter result = new Filter();
        FilterElement el = result.createFetchResultAndRelation(new DeclaredSameDtoHandle());
        el.createANDFilterGroup(new FilterValue(1, "=", pat1.getPk()));
        el.createANDFilterGroup(new FilterValue(2, "=", pat2.getPk()));

        ArrayList patients = new DtoSqlFetcher(connect, result).all();

        return patients.size() > 0;
    }

    /**
     * Compares the demographic fields one by one and stops at the first mismatch, naming the
     * getter in the failure message. Primary keys and identifier lists are not compared, so two
     * rows with different keys but identical demographics pass.
     */
    public static void assertEqualPixPatients(PixPatientDto patient, PixPatientDto patient2) throws Exception {
        Assert.assertEquals("Wrong Demographic info on field getFamilyName", patient.getFamilyName(), patient2.getFamilyName());
        Assert.assertEquals("Wrong Demographic info on field getGivenName", patient.getGivenName(), patient2.getGivenName());
        Assert.assertEquals("Wrong Demographic info on field getMiddleName", patient.getMiddleName(), patient2.getMiddleName());
        Assert.assertEquals("Wrong Demographic info on field getNameSuffix", patient.getNameSuffix(), patient2.getNameSuffix());
        Assert.assertEquals("Wrong Demographic info on field getNamePrefix", patient.getNamePrefix(), patient2.getNamePrefix());
        Assert.assertEquals("Wrong Demographic info on field getBirthdate", patient.getBirthdate(), patient2.getBirthdate());
        Assert.assertEquals("Wrong Demographic info on field getBirthPlace", patient.getBirthPlace(), patient2.getBirthPlace());
        Assert.assertEquals("Wrong Demographic info on field isMultipleBirth", patient.isMultipleBirth(), patient2.isMultipleBirth());
        Assert.assertEquals("Wrong Demographic info on field getBirthOrder", patient.getBirthOrder(), patient2.getBirthOrder());
        Assert.assertEquals("Wrong Demographic info on field isDeathIndicator", patient.isDeathIndicator(), patient2.isDeathIndicator());
        Assert.assertEquals("Wrong Demographic info on field getDeathdate", patient.getDeathdate(), patient2.getDeathdate());
        Assert.assertEquals("Wrong Demographic info on field getMotherFamilyName", patient.getMotherFamilyName(), patient2.getMotherFamilyName());
        Assert.assertEquals("Wrong Demographic info on field getMotherGivenName", patient.getMotherGivenName(), patient2.getMotherGivenName());
        Assert.assertEquals("Wrong Demographic info on field getMotherMiddleName", patient.getMotherMiddleName(), patient2.getMotherMiddleName());
        Assert.assertEquals("Wrong Demographic info on field getMotherNameSuffix", patient.getMotherNameSuffix(), patient2.getMotherNameSuffix());
        Assert.assertEquals("Wrong Demographic info on field getMotherNamePrefix", patient.getMotherNamePrefix(), patient2.getMotherNamePrefix());
        Assert.assertEquals("Wrong Demographic info on field getMotherID", patient.getMotherID(), patient2.getMotherID());
        Assert.assertEquals("Wrong Demographic info on field getStreetAddress", patient.getStreetAddress(), patient2.getStreetAddress());
        Assert.assertEquals("Wrong Demographic info on field getCity", patient.getCity(), patient2.getCity());
        Assert.assertEquals("Wrong Demographic info on field getState", patient.getState(), patient2.getState());
        Assert.assertEquals("Wrong Demographic info on field getZip", patient.getZip(), patient2.getZip());
        Assert.assertEquals("Wrong Demographic info on field getCountry", patient.getCountry(), patient2.getCountry());
        Assert.assertEquals("Wrong Demographic info on field getHomePhone", patient.getHomePhone(), patient2.getHomePhone());
        Assert.assertEquals("Wrong Demographic info on field getBusinessPhone", patient.getBusinessPhone(), patient2.getBusinessPhone());
        Assert.assertEquals("Wrong Demographic info on field getSex", patient.getSex(), patient2.getSex());
        Assert.assertEquals("Wrong Demographic info on field getAlias", patient.getAlias(), patient2.getAlias());
        Assert.assertEquals("Wrong Demographic info on field getMaritalStatus", patient.getMaritalStatus(), patient2.getMaritalStatus());
        Assert.assertEquals("Wrong Demographic info on field getReligion", patient.getReligion(), patient2.getReligion());
        Assert.assertEquals("Wrong Demographic info on field getAccountNumber", patient.getAccountNumber(), patient2.getAccountNumber());
        Assert.assertEquals("Wrong Demographic info on field getSsnNumber", patient.getSsnNumber(), patient2.getSsnNumber());
        Assert.assertEquals("Wrong Demographic info on field getDrivingLicense", patient.getDrivingLicense(), patient2.getDrivingLicense());
        Assert.assertEquals("Wrong Demographic info on field getEthnicGroup", patient.getEthnicGroup(), patient2.getEthnicGroup());
        Assert.assertEquals("Wrong Demographic info on field getCitizenship", patient.getCitizenship(), patient2.getCitizenship());
        Assert.assertEquals("Wrong Demographic info on field getNationality", patient.getNationality(), patient2.getNationality());
    }

    /**
     * Fetches by primary key with the patient's identifiers and their identity domains joined in.
     * Identity domains hang off the identifier element el1, not off the patient, and only the
     * patient element carries the key condition. As in the other overload, anything but exactly
     * one row fails an assertion.
     */
    public static PixPatientDto retrievePixPatient(String patPk) throws Exception {
        DtoConnect connect = new DtoConnect();
        connect.create();

        //Fetching the patient with its pix and identity domains by primary key
        Filter f = new Filter();

        FilterElement el = f.createFetchResultAndRelation(new PixPatientDtoHandle());
        FilterElement el1 = f.createFetchResultAndRelationJoin(el, new PixDtoHandle());
        f.createFetchResultAndRelationJoin(el1, new IdentityDomainDtoHandle());
        el.createANDFilterGroup(new FilterValue(0, "=", patPk));

        ArrayList<PixPatientDto> patients = new DtoSqlFetcher(connect, f).all();

        Assert.assertTrue("Patient Not Found In DB!!", patients.size() > 0);
        Assert.assertTrue("More than one Patient Found in DB!!", patients.size() == 1);

        return patients.get(0);
    }

    /**
     * Uses the same filter as retrievePixPatient(PixPatientDto) but without assertions, so zero
     * matches returns false and several matches still return true.
     */
    public static boolean patientExists(PixPatientDto pat) throws Exception {
        DtoConnect connect = new DtoConnect();
        connect.create();

        Filter f = HL72DTO.mapPixPatient2PixPatientFilter(pat, false);
        ArrayList<PixPatientDto> patients = new DtoSqlFetcher(connect, f).all();

        return patients.size() > 0;
    }

    /**
     * Key-only lookup with no joins; returns true when a patient row with patPk exists.
     */
    public static boolean patientExists(String patPk) throws Exception {
        DtoConnect connect = new DtoConnect();
        connect.create();

        Filter f = new Filter();

        FilterElement el = f.createFetchResultAndRelation(new PixPatientDtoHandle());
        el.createANDFilterGroup(new FilterValue(0, "=", patPk));

        ArrayList<PixPatientDto> patients = new DtoSqlFetcher(connect, f).all();

        return patients.size() > 0;
    }

    /**
     * Each incoming identifier with a non-null patient ID must be found in existent, as judged by
     * CommonUtils.contains. Identifiers with a null patient ID are skipped, so an empty incoming
     * list passes without checking anything. Extra entries in existent are not an error.
     */
    public static void checkPixs(ArrayList<PixDto> incoming, ArrayList<PixDto> existent) {
        Iterator iter = incoming.iterator();
        PixDto incomingPix;

        while (iter.hasNext()) {
            incomingPix = (PixDto) iter.next();
            if (incomingPix.getPatientID() != null) {
                Assert.assertTrue(CommonUtils.contains(existent, incomingPix));
            }
        }
    }

    /**
     * Reads the link domain key from the PIX extension of the HL7 device looked up by name and
     * extracts each patient's identifier in that domain. The two identifiers are compared after
     * trimming, so " L7 " and "L7" count as the same group. The result is printed before it is
     * returned.
     */
    public static boolean areInTheSameLinkGroup(PixPatientDto pat1, PixPatientDto pat2) throws Exception {
        
        HL7Device device_config = (new HL7DeviceManager()).getDeviceForName("SpiritPIXManager");
        String LINK_DOMAIN_PK = device_config.getPixExtension().getPixLinkDomainTranslated();
        String linkID1 = CommonUtils.extractLinkID(pat1.getPix(), LINK_DOMAIN_PK);
        String linkID2 = CommonUtils.extractLinkID(pat2.getPix(), LINK_DOMAIN_PK);

        System.out.println("Checking if patients are in the same link group.");
        System.out.println("Link Group of patient " + pat1.getFamilyName() + ":" + linkID1);
        System.out.println("Link Group of patient " + pat2.getFamilyName() + ":" + linkID2);
        System.out.println("Result: " + linkID1.trim().equals(linkID2.trim()));
        return linkID1.trim().equals(linkID2.trim());
    }

    /**
     * Takes the MSH segment and the PID inside the QUERY_RESPONSE group. HAPI's get by name
     * returns the first repetition, so only the first returned patient is mapped.
     */
    public static ArrayList<PixDto> extractPixDTOsFromPIXResponse(Message pix_response) throws Exception {
        Segment inboundMSH = (Segment) pix_response.get("MSH");
        Segment inboundPID = (Segment) ((Group) pix_response.get("QUERY_RESPONSE")).get("PID");

        //Mapping the returned PID segment to a patient
        PixPatientDto pat = HL72DTO.mapPID2PixPatient(inboundMSH, inboundPID);

        // Only the mapped patient's identifier list is returned; its demographics are discarded.
        return pat.getPix();
    }

    /**
     * Fetches audit trails with their participants and objects joined, adding one condition per
     * non-null argument. For example, actionCode null, from set and to null gives only a lower
     * bound, while all three null fetches every audit. from and to both apply to field 7 and are
     * inclusive.
     */
    public static AuditTrailDto retrieveAudit(String actionCode, Date from, Date to) throws Exception {
        DtoConnect connect = new DtoConnect();
        connect.create();

        Filter result = new Filter();
        AuditTrailDtoHandle handle = new AuditTrailDtoHandle();
        FilterElement el = result.createFetchResultAndRelation(handle);
        result.createFetchResultAndRelationJoin(el, new AuditParticipantDtoHandle());
        result.createFetchResultAndRelationJoin(el, new AuditObjectDtoHandle());

        if (actionCode != null)
            el.createANDFilterGroup(new FilterValue(6, "=", actionCode));
        if (from != null)
            el.createANDFilterGroup(new FilterValue(7, ">=", from));
        if (to != null)
            el.createANDFilterGroup(new FilterValue(7, "<=", to));

        ArrayList<AuditTrailDto> audits = new DtoSqlFetcher(connect, result).all();

        // Returns the first row in fetch order; with no matching rows, ArrayList.get(0) throws
        // IndexOutOfBoundsException.
        return audits.get(0);
    }
}
