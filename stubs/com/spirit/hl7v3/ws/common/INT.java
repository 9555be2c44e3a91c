/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** HL7 v3 integer (INT), e.g. the quantities of a query acknowledgement. */
@XmlAccessorType(XmlAccessType.FIELD)
public class INT {

	@XmlAttribute
	protected Integer value;

	public INT() {
	}

	public INT(Integer value) {
		this.value = value;
	}

	public Integer getValue() {
		return value;
	}
}
