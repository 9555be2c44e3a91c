/*
 * Holds everything needed to request patient data for a PV1 entry: the patient, sending and
 * receiving application and facility, user, PV1 data, HL7 version and a timeout. The constructor
 * fills all of these except mergePatient, which stays null until setMergePatient is called, and
 * timeout, which keeps its default.
 */
package com.melvitro.hl7.util;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pv1.PV1Dto;

/**
 * Java representation of a HL7 request to get patient data for a PV1 entry.
 * Contains all data needed to fullfill the request
 *
 */

public class HL7AdtRequest {
	/**
	 * Fields are package-private, so classes in this package can read or change them without the
	 * setters.
	 */
	PixPatientDto pixPatient;
	PixPatientDto mergePatient;
	String sendingApplication;
	String sendingFacility;
	String receivingApplication;
	String receivingFacility;
	String user;
	PV1Dto pv1;
	String hl7Version;
	/**
	 * Default is 120000 (1000*120); the unit is fixed by whatever reads getTimeout.
	 */
	int timeout = 1000*120;
	
	/**
	 * Arguments are stored as given, with no null checks; the DTOs are shared references, so
	 * changes the caller makes to them show through this request.
	 */
	public HL7AdtRequest(PixPatientDto pixPatient, String sendingApplication, String sendingFacility,
			String receivingApplication, String receivingFacility, String user, PV1Dto pv1, String hl7Version) {
		this.pixPatient = pixPatient;
		this.sendingApplication = sendingApplication;
		this.sendingFacility = sendingFacility;
		this.receivingApplication = receivingApplication;
		this.receivingFacility = receivingFacility;
		this.user = user;
		this.pv1 = pv1;
		this.hl7Version = hl7Version;
	}
	
	
	public PixPatientDto getPixPatient() {
		return pixPatient;
	}
	public void setPixPatient(PixPatientDto pixPatient) {
		this.pixPatient = pixPatient;
	}
	public String getSendingApplication() {
		return sendingApplication;
	}
	public void setSendingApplication(String sendingApplication) {
		this.sendingApplication = sendingApplication;
	}
	public String getSendingFacility() {
		return sendingFacility;
	}
	public void setSendingFacility(String sendingFacility) {
		this.sendingFacility = sendingFacility;
	}
	public String getReceivingApplication() {
		return receivingApplication;
	}
	public void setReceivingApplication(String receivingApplication) {
		this.receivingApplication = receivingApplication;
	}
	public String getReceivingFacility() {
		return receivingFacility;
	}
	public void setReceivingFacility(String receivingFacility) {
		this.receivingFacility = receivingFacility;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public PV1Dto getPv1() {
		return pv1;
	}
	public void setPv1(PV1Dto pv1) {
		this.pv1 = pv1;
	}

	public String getHl7Version() {
		return hl7Version;
	}


	public void setHl7Version(String hl7Version) {
		this.hl7Version = hl7Version;
	}


	public int getTimeout() {
		return timeout;
	}


	/**
	 * Any int is accepted, including zero or negative values.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}


	public PixPatientDto getMergePatient() {
		return mergePatient;
	}


	public void setMergePatient(PixPatientDto mergePatient) {
		this.mergePatient = mergePatient;
	}
}
