/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** An organization (class ORG): of a device, a custodian, the scope of other ids. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Organization {

	@XmlAttribute
	protected String classCode = "ORG";
	@XmlAttribute
	protected String determinerCode = "INSTANCE";
	protected II id;
	protected String name;

	public Organization() {
	}

	public Organization(II id) {
		this.id = id;
	}

	public II getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
