/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** HL7 v3 simple coded value (CS): a code of a fixed code system. */
@XmlAccessorType(XmlAccessType.FIELD)
public class CS {

	@XmlAttribute
	protected String code;

	public CS() {
	}

	public CS(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
