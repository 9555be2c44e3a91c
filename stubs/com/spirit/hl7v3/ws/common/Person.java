/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** The person of a patient: names, telecom, gender, birth time, addresses and identifiers in other domains. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Person {

	@XmlAttribute
	protected String classCode = "PSN";
	@XmlAttribute
	protected String determinerCode = "INSTANCE";
	protected List<PN> name = new ArrayList<PN>();
	protected List<TEL> telecom = new ArrayList<TEL>();
	protected CE administrativeGenderCode;
	protected TS birthTime;
	protected List<AD> addr = new ArrayList<AD>();
	protected List<OtherIDs> asOtherIDs = new ArrayList<OtherIDs>();

	public List<PN> getName() {
		return name;
	}

	public List<TEL> getTelecom() {
		return telecom;
	}

	public CE getAdministrativeGenderCode() {
		return administrativeGenderCode;
	}

	public void setAdministrativeGenderCode(CE administrativeGenderCode) {
		this.administrativeGenderCode = administrativeGenderCode;
	}

	public TS getBirthTime() {
		return birthTime;
	}

	public void setBirthTime(TS birthTime) {
		this.birthTime = birthTime;
	}

	public List<AD> getAddr() {
		return addr;
	}

	public List<OtherIDs> getAsOtherIDs() {
		return asOtherIDs;
	}
}
