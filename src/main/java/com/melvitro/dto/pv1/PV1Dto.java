/*
 * Plain bean holding the PV1 visit values as strings, each kept in its own private field and
 * passed through its accessor unchanged. Nothing is parsed, trimmed or checked, so a value comes
 * back exactly as it was set.
 */
package com.melvitro.dto.pv1;

/**
 * The patient visit (PV1) of an ADT message that AdtMsgBuilder builds.
 */
public class PV1Dto {

	/**
	 * Every field starts as null, and a getter returns null until its setter has run.
	 */
	private String patientClass;
	private String assignedPatLoc;
	private String priorPatLoc;
	private String attendingDoc;
	private String referingDoc;
	private String consultingDoc;
	private String hospService;
	private String tmpLoc;
	private String admittingDoc;
	private String visitNr;
	private String ambulatoryStatus;

	public String getPatientClass() {
		return patientClass;
	}

	/**
	 * Stores the reference as given: passing null clears the value, and an empty string is kept as
	 * empty rather than turned into null.
	 */
	public void setPatientClass(String patientClass) {
		this.patientClass = patientClass;
	}

	public String getAssignedPatLoc() {
		return assignedPatLoc;
	}

	public void setAssignedPatLoc(String assignedPatLoc) {
		this.assignedPatLoc = assignedPatLoc;
	}

	public String getPriorPatLoc() {
		return priorPatLoc;
	}

	public void setPriorPatLoc(String priorPatLoc) {
		this.priorPatLoc = priorPatLoc;
	}

	public String getAttendingDoc() {
		return attendingDoc;
	}

	public void setAttendingDoc(String attendingDoc) {
		this.attendingDoc = attendingDoc;
	}

	/**
	 * The field name is used as it stands, and the accessor names follow it.
	 */
	public String getReferingDoc() {
		return referingDoc;
	}

	public void setReferingDoc(String referingDoc) {
		this.referingDoc = referingDoc;
	}

	public String getConsultingDoc() {
		return consultingDoc;
	}

	public void setConsultingDoc(String consultingDoc) {
		this.consultingDoc = consultingDoc;
	}

	public String getHospService() {
		return hospService;
	}

	public void setHospService(String hospService) {
		this.hospService = hospService;
	}

	public String getTmpLoc() {
		return tmpLoc;
	}

	public void setTmpLoc(String tmpLoc) {
		this.tmpLoc = tmpLoc;
	}

	public String getAdmittingDoc() {
		return admittingDoc;
	}

	public void setAdmittingDoc(String admittingDoc) {
		this.admittingDoc = admittingDoc;
	}

	public String getVisitNr() {
		return visitNr;
	}

	public String getAmbulatoryStatus() {
		return ambulatoryStatus;
	}
}
