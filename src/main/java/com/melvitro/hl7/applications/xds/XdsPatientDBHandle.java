/*
 * Stores XDS patients and relays patient events to registered listeners. Until it has succeeded
 * once, construction registers the DTO creators and a DICOM device and loads the configuration,
 * guarded by static fields; every constructor then reads the domain and identifier type code from
 * it. Callers build an XdsPatientDto from a PID or MRG identifier field, open the connection with
 * create(), search for matching rows, insert, update or delete them, and close with remove(). A
 * static listener list shared by all instances receives merge and link events.
 */
package com.melvitro.hl7.applications.xds;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.configuration.Configuration;
import com.spirit.configuration.dicom.dataobjects.DicomDevice;
import com.spirit.configuration.dicom.manager.DicomDeviceManager;
import com.spirit.configuration.exception.ConfigurationException;
import com.spirit.configuration.manager.ConfigurationManager;
import com.spirit.ldap.exception.ConcurrentModificationException;
import com.melvitro.dto.base.DtoGroupUtil;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.creator.DtoCreatorFacXDS;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.xds.XdsPatientDto;
import com.melvitro.dto.xds.XdsPatientDtoHandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.NamingException;

public class XdsPatientDBHandle {

	XdsPatientDtoHandle xdsPatHandle = new XdsPatientDtoHandle();

	DtoConnect connect = new DtoConnect();

	/**
	 * Holds only xdsPatHandle and is passed to every insert, update and delete on the connection.
	 */
	Vector vecLabels = new Vector();
	
	String Domain = "1.3.6.1.4.1.21367.2005.1.1";

	String IdentifierTypeCode = "PI";

	/**
	 * Runs while isCfgDone is false. A failing DtoGroupUtil.init is only printed, but a failure to
	 * add the device or load the configuration is rethrown and leaves the flag false, so the next
	 * constructor tries again.
	 */
	private void _initOnlyOnce() throws Exception {

		if (isCfgDone)
			return;

		try {
			DtoGroupUtil.init(new DtoCreatorFacXDS());
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			DicomDevice dd = new DicomDevice("Spirit_HL7Server", true, "ARCHIVE");

			DicomDeviceManager mg = new DicomDeviceManager();

			mg.addDevice(dd, false);

			initXmlConfiguration();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		isCfgDone = true;
	}

	private static Configuration cfg = null;

	private static boolean isCfgDone = false;

	private void initXmlConfiguration() throws ConfigurationException,
			NamingException, IOException, ConcurrentModificationException {

		ConfigurationManager manager = new ConfigurationManager();

		cfg = manager.getConfigurationFor("Spirit_HL7Server", null);

	}

	public XdsPatientDBHandle() throws Exception {
		
		vecLabels.addElement(xdsPatHandle);
		
		_initOnlyOnce();

		if (cfg == null)
			initXmlConfiguration();
		
		Domain = cfg.getStringValue(
				"HL7Server", "Xds", "Domain");
		
		IdentifierTypeCode = cfg.getStringValue("HL7Server", "Xds", "IdentifierTypeCode");

		System.out.println("XDS-HL7-Server CFG-Domain:"+Domain);
		
	}

	public void create() throws Exception {

		// Must run before any search, insert, update or delete; pair it with remove() in a finally
		// block, as the callers do.
		connect.create(2);

	}

	public void remove() throws Exception {
		connect.remove();
	}

	/**
	 * Builds the filter from whichever identifier is set: a non-empty patID gives patID AND
	 * domain, else a non-empty fullID gives fullID alone, else no value condition is added.
	 */
	public ArrayList searchXdsPatients(XdsPatientDto xdsPatientDto) throws Exception {

		Filter filter = new Filter();
		FilterElement el = filter.createFetchResultAndRelation(xdsPatHandle);

		// For patID "123" and domain "&1.2.3&ISO", only rows matching both are fetched, so the
		// same ID in another domain is not found.
		if (xdsPatientDto.getPatID()!=null && xdsPatientDto.getPatID().length() > 0) {
			FilterValue fv = new FilterValue(3,
					"=", xdsPatientDto.getPatID());

			FilterValue fv1 = new FilterValue(1,
					"=", xdsPatientDto.getDomain());

			FilterGroup fgr = el.createANDFilterGroup(fv);
			
			fgr.setANDValue(fv1);

		} else if (xdsPatientDto.getFullID()!=null && xdsPatientDto.getFullID().length() > 0) {
			FilterValue fv = new FilterValue(2,
					"=", xdsPatientDto.getFullID());
			
			el.createANDFilterGroup(fv);
		}

		return new DtoSqlFetcher(connect, filter).all();

	}

	/**
	 * An empty or null list means the patient is new and is inserted. Otherwise the first match
	 * survives: with three matches, entries 1 and 2 are deleted by primary key and entry 0 is
	 * updated.
	 */
	public void insertOrUpdateXdsPatient(ArrayList list, XdsPatientDto xdsPatDto) throws Exception {
		if (list==null || list.size()==0)
		{
						
			insertXdsPatient(xdsPatDto);
			return;
		}

		// the first patient in the list is not deleted and will be updated
		
		// delete all but the first
		for (int i=1;i<list.size();i++)
		{
			XdsPatientDto dt = (XdsPatientDto) list.get(i);
			
			connect.deleteWithPk(dt, vecLabels);
		}
		
		// only the first patient will be updated in the database
		XdsPatientDto dt = (XdsPatientDto) list.get(0);

		// update the first patient
		updateXdsPatient(dt);
	}
	
	/**
	 * Deletes every entry by primary key; a null or empty list only prints a notice.
	 */
	public void deleteXdsPatient(ArrayList list) throws Exception {
		if (list==null || list.size()==0)
		{
			System.out.println("XdsPatientDBHandle.deleteXdsPatient no XdsPatientDto found for delete ...");
			return;
		}

		// delete all in list
		Iterator it = list.iterator();
		
		while (it.hasNext())
		{
			XdsPatientDto dt = (XdsPatientDto) it.next();
			
			connect.deleteWithPk(dt, vecLabels);
		}
		
		
	}
	
	/**
	 * The XDS Patient Update Listener ....
	 */
	
	private static Vector<XDSRegistryMergePatListener> listenerV = new Vector<XDSRegistryMergePatListener>();
	

	/**
	 * Duplicates, by equals, are ignored, so a listener registered twice gets each event once.
	 */
	public static void addXDSPatMergeListener(XDSRegistryMergePatListener listener)
	{
		if (listenerV.contains(listener))
		{
			return;
		}
		
		listenerV.addElement(listener);
	}
	

	public static void removeXDSPatMergeListener(XDSRegistryMergePatListener listener)
	{
		listenerV.removeElement(listener);
	}
	
	/**
	 * Requires at least one listener, else throws with the local host address in the text.
	 * Listeners are called in registration order, and the first failure propagates and skips the
	 * rest.
	 */
	public void linkLocalPatient(String domain, String newXADPid, String sourcePatientID, String oldXADPid, String oldSourcePatientID) throws Exception {
		
		if (listenerV.size()==0)
		{
			throw new Exception("No XDS Registry for this HL7 Server configured."+java.net.Inet4Address.getLocalHost().getHostAddress());
		}

		Enumeration<XDSRegistryMergePatListener> en = listenerV.elements();

		while (en.hasMoreElements()) {
			
			XDSRegistryMergePatListener listener = en.nextElement();

				try {
					listener.XDSLinkLocalPatientEvent(domain, newXADPid, sourcePatientID, oldXADPid, oldSourcePatientID);
				} catch (Exception e) {
					throw e; // the application must fail if this does not work
				}
			}
	}
	
	/**
	 * Sends each listener the domain of the surviving patient with both full IDs. With no
	 * listeners nothing happens, and a listener's failure is printed while the loop moves on.
	 */
	public void updateXdsEBXmlPatient(XdsPatientDto xdsPat, XdsPatientDto xdsPatMerge) throws Exception {

		String newFullPatID = xdsPat.getFullID();
		String oldFullPatID = xdsPatMerge.getFullID();
		String domain = xdsPat.getDomain();

		Enumeration<XDSRegistryMergePatListener> en = listenerV.elements();

		while (en.hasMoreElements()) {
			
			XDSRegistryMergePatListener listener = en.nextElement();

				try {
					listener.XDSMergePatientEvent(domain, newFullPatID, oldFullPatID);
				} catch (Exception e) {
					e.printStackTrace(); // the application must not fail if this does not work
				}
			}
	}

	/**
	 * Reads repetition 0 of the given field: component 1 is the ID, component 4 subcomponents 2
	 * and 3 the domain and its type. For "123", "1.2.3" and "ISO" the full ID is
	 * "123^^^&1.2.3&ISO" and the domain "&1.2.3&ISO". A missing part throws instead of returning
	 * null.
	 */
	public XdsPatientDto createXdsPatient(Segment pid, int field, int rep) throws Exception
	{
		XdsPatientDto patDto = new XdsPatientDto();
		
		// get the patient_identifier_list for later DB-Selecting and Inserting
		
			String patid = Terser.get(pid, field, 0, 1, 1);
			Terser.get(pid, field, 0, 4, 1);
			String domain = Terser.get(pid, field, 0, 4, 2);
			String domainType = Terser.get(pid, field, 0, 4, 3);
		
			// Built before the checks, so a missing part shows as the text null in the error
			// message.
			String xdsPatID = patid + "^^^&" + domain + "&" + domainType;
			System.out.println("xdsPatID:"+xdsPatID+":");
			
			if (patid==null || patid.length()==0)
			{
				throw new ApplicationException("Patient ID (PID.3.1) is null or empty !" + xdsPatID);
			}
			if (domain==null || domain.length()==0)
			{
				throw new ApplicationException("Patient Univ. ID (Domain) (PID.3.4.2) is null or empty !" + xdsPatID);
			}
			if (domainType==null || domainType.length()==0)
			{
				throw new ApplicationException("Patient Univ. ID Type (PID.3.4.3) is null or empty !" + xdsPatID);
			}
			
				patDto.setPatID(patid);
				patDto.setDomain("&" + domain + "&" + domainType);
				patDto.setFullID(xdsPatID);
				
				patDto.dumpDto(System.out, false, false);
				
				return patDto;
	}
	
	/**
	 * Same as createXdsPatient but reads the repetition given by rep, which also appears in the
	 * error text for a missing ID.
	 */
	public XdsPatientDto createXADXdsPatient(Segment pid, int field, int rep) throws Exception
	{
		XdsPatientDto patDto = new XdsPatientDto();
		
		// get the patient_identifier_list for later DB-Selecting and Inserting
		
			String patid = Terser.get(pid, field, rep, 1, 1);
			Terser.get(pid, field, rep, 4, 1);
			String domain = Terser.get(pid, field, rep, 4, 2);
			String domainType = Terser.get(pid, field, rep, 4, 3);
		
			String xdsPatID = patid + "^^^&" + domain + "&" + domainType;
			System.out.println("xdsPatID:"+xdsPatID+":");
			
			if (patid==null || patid.length()==0)
			{
				throw new ApplicationException("Patient ID (PID.3."+rep+") is null or empty !" + xdsPatID);
			}
			if (domain==null || domain.length()==0)
			{
				throw new ApplicationException("Patient Univ. ID (Domain) (PID.3.4.2) is null or empty !" + xdsPatID);
			}
			if (domainType==null || domainType.length()==0)
			{
				throw new ApplicationException("Patient Univ. ID Type (PID.3.4.3) is null or empty !" + xdsPatID);
			}
			
				patDto.setPatID(patid);
				patDto.setDomain("&" + domain + "&" + domainType);
				patDto.setFullID(xdsPatID);
				
				patDto.dumpDto(System.out, false, false);
				
				return patDto;
			
		
	}

	private void updateXdsPatient(XdsPatientDto xdsPatDto) throws Exception {

		connect.updateWithPk(xdsPatDto, vecLabels);

	}

	private void insertXdsPatient(XdsPatientDto xdsPatDto) throws Exception {

		connect.insert(xdsPatDto, vecLabels);
		
	}

}
