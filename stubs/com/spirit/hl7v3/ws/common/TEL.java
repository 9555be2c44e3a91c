/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** HL7 v3 telecommunication address (TEL): value as URL (tel:..., mailto:...), use HP (home), WP (work)... */
@XmlAccessorType(XmlAccessType.FIELD)
public class TEL {

	@XmlAttribute
	protected String value;
	@XmlAttribute
	protected String use;

	public TEL() {
	}

	public TEL(String value, String use) {
		this.value = value;
		this.use = use;
	}

	public String getValue() {
		return value;
	}

	public String getUse() {
		return use;
	}
}
