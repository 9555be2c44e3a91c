/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** HL7 v3 point in time (TS): value as yyyyMMddHHmmss..., e.g. from a v2 TS/DTM. */
@XmlAccessorType(XmlAccessType.FIELD)
public class TS {

	@XmlAttribute
	protected String value;

	public TS() {
	}

	public TS(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
