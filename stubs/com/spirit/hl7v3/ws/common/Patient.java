/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;

/** The patient role (class PAT): its identifiers, status and the person. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso(PRPAMT201302UV02PatientId.class)
public class Patient {

	@XmlAttribute
	protected String classCode = "PAT";
	protected List<II> id = new ArrayList<II>();
	protected CS statusCode;
	protected Person patientPerson;

	public List<II> getId() {
		return id;
	}

	public CS getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(CS statusCode) {
		this.statusCode = statusCode;
	}

	public Person getPatientPerson() {
		return patientPerson;
	}

	public void setPatientPerson(Person patientPerson) {
		this.patientPerson = patientPerson;
	}
}
