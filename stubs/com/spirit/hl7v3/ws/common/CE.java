/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** HL7 v3 coded value with its code system (CE), e.g. administrativeGenderCode or a trigger event code. */
@XmlAccessorType(XmlAccessType.FIELD)
public class CE extends CS {

	@XmlAttribute
	protected String codeSystem;
	@XmlAttribute
	protected String displayName;

	public CE() {
	}

	public CE(String code, String codeSystem) {
		super(code);
		this.codeSystem = codeSystem;
	}

	public String getCodeSystem() {
		return codeSystem;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
