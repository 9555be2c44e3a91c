/*
 * An end-to-end test that drives a patient identity service over an HL7 v2 connection using the
 * HAPI library and JUnit. It first sends seven A28 registrations and checks that three pairs end
 * up in the same link group. It then sends ten Q22 queries and compares each returned patient and
 * its identifier list with the expected patients. Every exchange follows the same order: take a
 * prebuilt message from a feed class, send it through the inherited connection's initiator, wait
 * TIMEOUT_BETWEEN_FEEDS, then validate the outbound/inbound pair. The expected patients are mapped
 * from the outbound registration messages, so the query checks only hold after all the
 * registrations above them have run.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;

import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.test.feeds.FD501_A28_Patient_Maradona_A_K377;
import com.melvitro.hl7.test.feeds.FD502_A28_Patient_Maradona_B_K382_link;
import com.melvitro.hl7.test.feeds.FD503_A28_Patient_Baggio_A_K377;
import com.melvitro.hl7.test.feeds.FD504_A28_Patient_Baggio_B_K382_link;
import com.melvitro.hl7.test.feeds.FD505_A28_Patient_Navratilova_A_K377;
import com.melvitro.hl7.test.feeds.FD506_A28_Patient_Lauda_A_K382;
import com.melvitro.hl7.test.feeds.FD508_A28_Patient_Lauda_C_K400_link;
import com.melvitro.hl7.test.feeds.FD550_Q22_PDQ_Query_Maradona_QARD;
import com.melvitro.hl7.test.feeds.FD551_Q22_PDQ_Query_M_Sport_QARD;
import com.melvitro.hl7.test.feeds.FD552_Q22_PDQ_Query_M_Sport_IHE;
import com.melvitro.hl7.test.feeds.FD553_Q22_PDQ_Query_M_IHE_2;
import com.melvitro.hl7.test.feeds.FD554_Q22_PDQ_Query_Maradona_Diego_QARA;
import com.melvitro.hl7.test.feeds.FD555_Q22_PDQ_Query_Maradona_QARA;
import com.melvitro.hl7.test.feeds.FD556_Q22_PDQ_Query_Maradona_QARD_domain_returned;
import com.melvitro.hl7.test.feeds.FD557_Q22_PDQ_Query_star_ra_star_Sport_QARD;
import com.melvitro.hl7.test.feeds.FD558_Q22_PDQ_Query_Maradona_NOPIX;
import com.melvitro.hl7.test.feeds.FD559_Q22_PDQ_Query_Maradona_Diego_LINK;

import org.junit.Assert;
import org.junit.Test;

/**
 * hl7conn and TIMEOUT_BETWEEN_FEEDS are not declared here, so they come from Case_General; this
 * class adds one long scenario test on top of that setup.
 */
public class PDQ_Case1_QUERY extends Case_General {

    /**
     * One test method holds the whole scenario, and a failed assertion ends it. Later queries
     * therefore run only after every earlier exchange and check has passed.
     */
    @Test
    public void test() throws Exception {
        // Both variables are reused for every exchange; each pair is consumed before the next send
        // overwrites it.
        Message outbound;
        Message inbound;

        // First registration: a patient in the domain the feed class name tags K377. It has no
        // link partner yet, so it stands alone until the next feed.
        outbound = FD501_A28_Patient_Maradona_A_K377.getMessage();
        // sendAndReceive returns the reply message that answers this outbound message; the test
        // goes on only once that reply has arrived.
        inbound = hl7conn.getInitiator().sendAndReceive(outbound);
        // Thread.sleep takes milliseconds, so every exchange is followed by a fixed pause of
        // TIMEOUT_BETWEEN_FEEDS before the next one starts.
        Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

        // The pair is validated before any DTO is built from it, so a rejected registration is
        // reported here rather than as a confusing mismatch later.
        new ValidateInOut(outbound, inbound).validate();

        // The expected patient is built from what was sent (its MSH and PID), not from the reply.
        // This DTO is the reference value for every later query that should return this record.
        PixPatientDto patientMaradonaA = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));

        // Registers a second patient that the feed class name marks as a link to the first one.
        outbound = FD502_A28_Patient_Maradona_B_K382_link.getMessage();
        inbound = hl7conn.getInitiator().sendAndReceive(outbound);
        Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

        new ValidateInOut(outbound, inbound).validate();

        PixPatientDto patientMaradonaB = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));

        // Reads back the stored records for both registrations, so the link check below compares
        // stored state rather than the sent messages.
        PixPatientDto patientInDbMaradonaA = CommonTests.retrievePixPatient(patientMaradonaA);
        PixPatientDto patientInDbMaradonaB = CommonTests.retrievePixPatient(patientMaradonaB);

        // The link assertion depends on both registrations having been stored; swapping the order
        // of these feeds would not change what is checked, but removing either one breaks it.
        Assert.assertTrue("Patients Maradona-A Maradona-B should be Linked",
                CommonTests.areInTheSameLinkGroup(patientInDbMaradonaA, patientInDbMaradonaB));

        // Same register, register-link, read-back and link-check pattern, repeated for a second
        // pair of patients.
        outbound = FD503_A28_Patient_Baggio_A_K377.getMessage();
        inbound = hl7conn.getInitiator().sendAndReceive(outbound);
        Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

        new ValidateInOut(outbound, inbound).validate();

        PixPatientDto patientBaggioA = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));

        outbound = FD504_A28_Patient_Baggio_B_K382_link.getMessage();
        inbound = hl7conn.getInitiator().sendAndReceive(outbound);
        Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

        new ValidateInOut(outbound, inbound).validate();

        PixPatientDto patientBaggioB = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));

        PixPatientDto patientInDbBaggioA = CommonTests.retrievePixPatient(patientBaggioA);
        PixPatientDto patientInDbBaggioB = CommonTests.retrievePixPatient(patientBaggioB);

        Assert.assertTrue("Patients Baggio-A Baggio-B should be Linked",
                CommonTests.areInTheSameLinkGroup(patientInDbBaggioA, patientInDbBaggioB));

        // A single registration with no partner feed. The lookup below is made without any link
        // check, and its return value is not kept.
        outbound = FD505_A28_Patient_Navratilova_A_K377.getMessage();
        inbound = hl7conn.getInitiator().sendAndReceive(outbound);
        Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

        new ValidateInOut(outbound, inbound).validate();

        PixPatientDto patientNavratilovaA = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));

        CommonTests.retrievePixPatient(patientNavratilovaA);

        // The last pair uses feeds A and C; no B feed for this patient is sent in this test.
        outbound = FD506_A28_Patient_Lauda_A_K382.getMessage();
        inbound = hl7conn.getInitiator().sendAndReceive(outbound);
        Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

        new ValidateInOut(outbound, inbound).validate();

        PixPatientDto patientLaudaA = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));

        outbound = FD508_A28_Patient_Lauda_C_K400_link.getMessage();
        inbound = hl7conn.getInitiator().sendAndReceive(outbound);
        Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

        new ValidateInOut(outbound, inbound).validate();

        PixPatientDto patientLaudaC = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));

        // Both stored records are read back before the final link assertion of the registration
        // phase.
        PixPatientDto patientInDbLaudaA = CommonTests.retrievePixPatient(patientLaudaA);
        PixPatientDto patientInDbLaudaC = CommonTests.retrievePixPatient(patientLaudaC);

        Assert.assertTrue("Patients Lauda-A Lauda-C should be Linked",
                CommonTests.areInTheSameLinkGroup(patientInDbLaudaA, patientInDbLaudaC));

        // First query. From here on the outbound message is a Q22 query, and the replies carry one
        // QUERY_RESPONSE group per matched patient.
        outbound = FD550_Q22_PDQ_Query_Maradona_QARD.getMessage();
        inbound = hl7conn.getInitiator().sendAndReceive(outbound);
        Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

        new ValidateInOut(outbound, inbound).validate();

        // Every patient in the reply is mapped together with the reply's single MSH, while each
        // PID comes from its own group.
        Segment inboundMSH = (Segment) inbound.get("MSH");
        // getAll returns every repetition of QUERY_RESPONSE; with no matches the array is empty,
        // and the count assertion below fails before result[0] is read.
        Structure[] inboundPIDs = inbound.getAll("QUERY_RESPONSE");
        PixPatientDto[] result = new PixPatientDto[inboundPIDs.length];
        for (int i = 0; i < inboundPIDs.length; i++) {
            Segment pid = (Segment) ((Group) inboundPIDs[i]).get("PID");
            result[i] = HL72DTO.mapPID2PixPatient(inboundMSH, pid);
        }

        // The int arguments widen to float, and with a delta of 0.0f this is an exact count check.
        // The single match is expected to equal the B registration of the first linked pair.
        Assert.assertEquals("Wrong number of patient returned", 1, result.length, 0.0f);
        CommonTests.assertEqualPixPatients(patientMaradonaB, result[0]);

        // Three identity domains, each given a universal ID of type ISO. They are built only to
        // describe the expected identifiers in the reply.
        IdentityDomainDto idDom377 = new IdentityDomainDto();
        idDom377.setAuthUniversalID("1.2.40.0.10.1.6.1.1.1.377.1.1.3.1");
        idDom377.setAuthUniversalIDType("ISO");
        IdentityDomainDto idDom382 = new IdentityDomainDto();
        idDom382.setAuthUniversalID("1.2.40.0.10.1.6.1.1.1.382.2.1.3.1");
        idDom382.setAuthUniversalIDType("ISO");
        IdentityDomainDto idDomSSN = new IdentityDomainDto();
        idDomSSN.setAuthUniversalID("1.2.40.0.10.1.4.1.1");
        idDomSSN.setAuthUniversalIDType("ISO");

        // Expected identifiers: two local ones of type PI and one of type SS. They are reused
        // further down to check the query whose reply is limited to one domain.
        PixDto pixPoirot_A = new PixDto();
        pixPoirot_A.setPatientID("PATIENT-Maradona-A");
        pixPoirot_A.setIdentityDom(idDom377);
        pixPoirot_A.setPatientIDType("PI");
        PixDto pixPoirot_B = new PixDto();
        pixPoirot_B.setPatientID("PATIENT-Maradona-B");
        pixPoirot_B.setIdentityDom(idDom382);
        pixPoirot_B.setPatientIDType("PI");
        PixDto pixPoirot_SSN = new PixDto();
        pixPoirot_SSN.setPatientID("0MARADONA01");
        pixPoirot_SSN.setIdentityDom(idDomSSN);
        pixPoirot_SSN.setPatientIDType("SS");

        // The returned patient must carry the identifiers of both linked records plus the SS one,
        // which shows that the reply merges the link group.
        Assert.assertTrue("ID PATIENT-Maradona-A not present in the PDQ response", CommonUtils.contains(result[0].getPix(), pixPoirot_A));
        Assert.assertTrue("ID PATIENT-Maradona-B not present in the PDQ response", CommonUtils.contains(result[0].getPix(), pixPoirot_B));
        Assert.assertTrue("0000000POI01 (SSN) not present in the PIX response", CommonUtils.contains(result[0].getPix(), pixPoirot_SSN));

        // Second query. Three patients, one from each linked pair, must come back in any order.
        outbound = FD551_Q22_PDQ_Query_M_Sport_QARD.getMessage();
        inbound = hl7conn.getInitiator().sendAndReceive(outbound);
        Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

        new ValidateInOut(outbound, inbound).validate();

        inboundMSH = (Segment) inbound.get("MSH");
        inboundPIDs = inbound.getAll("QUERY_RESPONSE");
        result = new PixPatientDto[inboundPIDs.length];
        for (int i = 0; i < inboundPIDs.length; i++) {
            Segment pid = (Segment) ((Group) inboundPIDs[i]).get("PID");
            result[i] = HL72DTO.mapPID2PixPatient(inboundMSH, pid);
        }

        // Results are matched by family name, so their order in the reply does not matter. A name
        // that matches none of the branches is not counted, so the good_responses check catches
        // it.
        Assert.assertEquals("Wrong number of patient returned", 3, result.length, 0.0f);
        int good_responses = 0;
        for (int i = 0; i < result.length; i++) {
            // Every result must have a family name; a null one would throw a NullPointerException
            // here, not an assertion failure.
            if (result[i].getFamilyName().equals("Maradona")) {
                CommonTests.assertEqualPixPatients(patientMaradonaB, result[i]);
                good_responses++;
            } else if (result[i].getFamilyName().equals("Baggio")) {
                CommonTests.assertEqualPixPatients(patientBaggioB, result[i]);
                good_responses++;
            } else if (result[i].getFamilyName().equals("Lauda")) {
                CommonTests.assertEqualPixPatients(patientLaudaC, result[i]);
                good_responses++;
            }
        }
        Assert.assertEquals("Nr of good responses is not as expected", 3, good_responses, 0.0f);

        // Same query shape as above, but now only two patients are expected, and each one is
        // compared with the A registration of its pair.
        outbound = FD552_Q22_PDQ_Query_M_Sport_IHE.getMessage();
        inbound = hl7conn.getInitiator().sendAndReceive(outbound);
        Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

        new ValidateInOut(outbound, inbound).validate();

        inboundMSH = (Segment) inbound.get("MSH");
        inboundPIDs = inbound.getAll("QUERY_RESPONSE");
        result = new PixPatientDto[inboundPIDs.length];
        for (int i = 0; i < inboundPIDs.length; i++) {
            Segment pid = (Segment) ((Group) inboundPIDs[i]).get("PID");
            result[i] = HL72DTO.mapPID2PixPatient(inboundMSH, pid);
        }

        // Count and per-name checks mirror the previous block; a Lauda result would make the count
        // assertion fail before this loop runs.
        Assert.assertEquals("Wrong number of patient returned", 2, result.length, 0.0f);
        good_responses = 0;
        for (int i = 0; i < result.length; i++) {
            if (result[i].getFamilyName().equals("Maradona")) {
                CommonTests.assertEqualPixPatients(patientMaradonaA, result[i]);
                good_responses++;
            } else if (result[i].getFamilyName().equals("Baggio")) {
                CommonTests.assertEqualPixPatients(patientBaggioA, result[i]);
                good_responses++;
            }
        }
        Assert.assertEquals("Nr of good responses is not as expected", 2, good_responses, 0.0f);

        // Another variant that expects the same two A registrations as the query above it.
        outbound = FD553_Q22_PDQ_Query_M_IHE_2.getMessage();
        inbound = hl7conn.getInitiator().sendAndReceive(outbound);
        Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

        new ValidateInOut(outbound, inbound).validate();

        inboundMSH = (Segment) inbound.get("MSH");
        inboundPIDs = inbound.getAll("QUERY_RESPONSE");
        result = new PixPatientDto[inboundPIDs.length];
        for (int i = 0; i < inboundPIDs.length; i++) {
            Segment pid = (Segment) ((Group) inboundPIDs[i]).get("PID");
            result[i] = HL72DTO.mapPID2PixPatient(inboundMSH, pid);
        }

        Assert.assertEquals("Wrong number of patient returned", 2, result.length, 0.0f);
        good_responses = 0;
        for (int i = 0; i < result.length; i++) {
            if (result[i].getFamilyName().equals("Maradona")) {
                CommonTests.assertEqualPixPatients(patientMaradonaA, result[i]);
                good_responses++;
            } else if (result[i].getFamilyName().equals("Baggio")) {
                CommonTests.assertEqualPixPatients(patientBaggioA, result[i]);
                good_responses++;
            }
        }
        Assert.assertEquals("Nr of good responses is not as expected", 2, good_responses, 0.0f);

        // Expects exactly one match, the A registration of the first pair.
        outbound = FD554_Q22_PDQ_Query_Maradona_Diego_QARA.getMessage();
        inbound = hl7conn.getInitiator().sendAndReceive(outbound);
        Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

        new ValidateInOut(outbound, inbound).validate();

        inboundMSH = (Segment) inbound.get("MSH");
        inboundPIDs = inbound.getAll("QUERY_RESPONSE");
        result = new PixPatientDto[inboundPIDs.length];
        for (int i = 0; i < inboundPIDs.length; i++) {
            Segment pid = (Segment) ((Group) inboundPIDs[i]).get("PID");
            result[i] = HL72DTO.mapPID2PixPatient(inboundMSH, pid);
        }

        Assert.assertEquals("Wrong number of patient returned", 1, result.length, 0.0f);
        CommonTests.assertEqualPixPatients(patientMaradonaA, result[0]);

        // Two matches from the same linked pair share a family name, so the loop below tells them
        // apart by given name: Diego maps to record A and Dieguito to record B.
        outbound = FD555_Q22_PDQ_Query_Maradona_QARA.getMessage();
        inbound = hl7conn.getInitiator().sendAndReceive(outbound);
        Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

        new ValidateInOut(outbound, inbound).validate();

        inboundMSH = (Segment) inbound.get("MSH");
        inboundPIDs = inbound.getAll("QUERY_RESPONSE");
        result = new PixPatientDto[inboundPIDs.length];
        for (int i = 0; i < inboundPIDs.length; i++) {
            Segment pid = (Segment) ((Group) inboundPIDs[i]).get("PID");
            result[i] = HL72DTO.mapPID2PixPatient(inboundMSH, pid);
        }

        Assert.assertEquals("Wrong number of patient returned", 2, result.length, 0.0f);
        good_responses = 0;
        for (int i = 0; i < result.length; i++) {
            if (result[i].getGivenName().equals("Diego")) {
                CommonTests.assertEqualPixPatients(patientMaradonaA, result[i]);
                good_responses++;
            } else if (result[i].getGivenName().equals("Dieguito")) {
                CommonTests.assertEqualPixPatients(patientMaradonaB, result[i]);
                good_responses++;
            }
        }
        Assert.assertEquals("Nr of good responses is not as expected", 2, good_responses, 0.0f);

        // The reply for this query should contain one patient whose identifier list is limited to
        // the domain the feed class name says is returned.
        outbound = FD556_Q22_PDQ_Query_Maradona_QARD_domain_returned.getMessage();
        inbound = hl7conn.getInitiator().sendAndReceive(outbound);
        Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

        new ValidateInOut(outbound, inbound).validate();

        inboundMSH = (Segment) inbound.get("MSH");
        inboundPIDs = inbound.getAll("QUERY_RESPONSE");
        result = new PixPatientDto[inboundPIDs.length];
        for (int i = 0; i < inboundPIDs.length; i++) {
            Segment pid = (Segment) ((Group) inboundPIDs[i]).get("PID");
            result[i] = HL72DTO.mapPID2PixPatient(inboundMSH, pid);
        }

        Assert.assertEquals("Wrong number of patient returned", 1, result.length, 0.0f);
        CommonTests.assertEqualPixPatients(patientMaradonaB, result[0]);

        //only the IDs related to the returning domain
        Assert.assertFalse("ID PATIENT-Maradona-A shouldn't be present in the PDQ response", CommonUtils.contains(result[0].getPix(), pixPoirot_A));
        // Of the three expected identifiers built earlier, only the B one should remain in the
        // reply.
        Assert.assertTrue("ID PATIENT-Maradona-B not present in the PDQ response", CommonUtils.contains(result[0].getPix(), pixPoirot_B));
        // The SS identifier is excluded as well, because it belongs to a third domain.
        Assert.assertFalse("0000000POI01 (SSN) shouldn't be present in the PIX response", CommonUtils.contains(result[0].getPix(), pixPoirot_SSN));

        // Expects two patients from different, unrelated registrations: the B record of the first
        // pair and the unlinked patient.
        outbound = FD557_Q22_PDQ_Query_star_ra_star_Sport_QARD.getMessage();
        inbound = hl7conn.getInitiator().sendAndReceive(outbound);
        Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

        new ValidateInOut(outbound, inbound).validate();

        inboundMSH = (Segment) inbound.get("MSH");
        inboundPIDs = inbound.getAll("QUERY_RESPONSE");
        result = new PixPatientDto[inboundPIDs.length];
        for (int i = 0; i < inboundPIDs.length; i++) {
            Segment pid = (Segment) ((Group) inboundPIDs[i]).get("PID");
            result[i] = HL72DTO.mapPID2PixPatient(inboundMSH, pid);
        }

        // The two results may come back in either order. The null check guards the trim call, and
        // any other first name sends the test to the swapped comparison, so for example a reply of
        // Navratilova then Maradona takes the else branch.
        Assert.assertEquals("Wrong number of patient returned", 2, result.length, 0.0f);
        
        if ((result[0].getFamilyName()!=null) && 
                (result[0].getFamilyName().trim().equals(patientMaradonaB.getFamilyName()))){
            CommonTests.assertEqualPixPatients(patientMaradonaB, result[0]);
            CommonTests.assertEqualPixPatients(patientNavratilovaA, result[1]);
        }else{
            CommonTests.assertEqualPixPatients(patientMaradonaB, result[1]);
            CommonTests.assertEqualPixPatients(patientNavratilovaA, result[0]);
        }
        // A second pass adds identifier counts: the linked record must carry 3 identifiers (both
        // local ones plus SS), and the unlinked one 2. Unlike the branch above, equals is used
        // here without trim.
        good_responses = 0;
        for (int i = 0; i < result.length; i++) {
            if (result[i].getFamilyName().equals("Maradona")) {
                CommonTests.assertEqualPixPatients(patientMaradonaB, result[i]);
                //all IDs returned
                Assert.assertEquals("Nr of Ids for patient (" + result[i].getFamilyName() + " " + result[i].getGivenName() + ") not as expected",
                        3, result[i].getPix().size(), 0.0f);
                good_responses++;
            } else if (result[i].getFamilyName().equals("Navratilova")) {
                CommonTests.assertEqualPixPatients(patientNavratilovaA, result[i]);
                Assert.assertEquals("Nr of Ids for patient (" + result[i].getFamilyName() + " " + result[i].getGivenName() + ") not as expected",
                        2, result[i].getPix().size(), 0.0f);
                good_responses++;
            }
        }
        Assert.assertEquals("Nr of good responses is not as expected", 2, good_responses, 0.0f);

        // Two matches are expected, told apart by given name. Each must carry exactly 2
        // identifiers, fewer than the 3 the linked record carried in the previous query.
        outbound = FD558_Q22_PDQ_Query_Maradona_NOPIX.getMessage();
        inbound = hl7conn.getInitiator().sendAndReceive(outbound);
        Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

        new ValidateInOut(outbound, inbound).validate();

        inboundMSH = (Segment) inbound.get("MSH");
        inboundPIDs = inbound.getAll("QUERY_RESPONSE");
        result = new PixPatientDto[inboundPIDs.length];
        for (int i = 0; i < inboundPIDs.length; i++) {
            Segment pid = (Segment) ((Group) inboundPIDs[i]).get("PID");
            result[i] = HL72DTO.mapPID2PixPatient(inboundMSH, pid);
        }

        Assert.assertEquals("Wrong number of patient returned", 2, result.length, 0.0f);
        good_responses = 0;
        for (int i = 0; i < result.length; i++) {
            if (result[i].getGivenName().equals("Diego")) {
                CommonTests.assertEqualPixPatients(patientMaradonaA, result[i]);
                Assert.assertEquals("Nr of Ids for patient (" + result[i].getFamilyName() + " " + result[i].getGivenName() + ") not as expected",
                        2, result[i].getPix().size(), 0.0f);
                good_responses++;
            } else if (result[i].getGivenName().equals("Dieguito")) {
                CommonTests.assertEqualPixPatients(patientMaradonaB, result[i]);
                Assert.assertEquals("Nr of Ids for patient (" + result[i].getFamilyName() + " " + result[i].getGivenName() + ") not as expected",
                        2, result[i].getPix().size(), 0.0f);
                good_responses++;
            }
        }
        Assert.assertEquals("Nr of good responses is not as expected", 2, good_responses, 0.0f);

        // The final query has the same expectations as the one before it: both records of the
        // first pair, with 2 identifiers each.
        outbound = FD559_Q22_PDQ_Query_Maradona_Diego_LINK.getMessage();
        inbound = hl7conn.getInitiator().sendAndReceive(outbound);
        Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

        new ValidateInOut(outbound, inbound).validate();

        inboundMSH = (Segment) inbound.get("MSH");
        inboundPIDs = inbound.getAll("QUERY_RESPONSE");
        result = new PixPatientDto[inboundPIDs.length];
        for (int i = 0; i < inboundPIDs.length; i++) {
            Segment pid = (Segment) ((Group) inboundPIDs[i]).get("PID");
            result[i] = HL72DTO.mapPID2PixPatient(inboundMSH, pid);
        }

        // The count and the good_responses total must both be 2, so a duplicated or unrecognised
        // given name fails one of the two checks.
        Assert.assertEquals("Wrong number of patient returned", 2, result.length, 0.0f);
        good_responses = 0;
        for (int i = 0; i < result.length; i++) {
            if (result[i].getGivenName().equals("Diego")) {
                CommonTests.assertEqualPixPatients(patientMaradonaA, result[i]);
                Assert.assertEquals("Nr of Ids for patient (" + result[i].getFamilyName() + " " + result[i].getGivenName() + ") not as expected",
                        2, result[i].getPix().size(), 0.0f);
                good_responses++;
            } else if (result[i].getGivenName().equals("Dieguito")) {
                CommonTests.assertEqualPixPatients(patientMaradonaB, result[i]);
                Assert.assertEquals("Nr of Ids for patient (" + result[i].getFamilyName() + " " + result[i].getGivenName() + ") not as expected",
                        2, result[i].getPix().size(), 0.0f);
                good_responses++;
            }
        }
        Assert.assertEquals("Nr of good responses is not as expected", 2, good_responses, 0.0f);


    }
}
