/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/** HL7 v3 instance identifier (II): root OID or UUID, extension within it, name of the assigning authority. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "II")
public class II {

	@XmlAttribute
	protected String root;
	@XmlAttribute
	protected String extension;
	@XmlAttribute
	protected String assigningAuthorityName;

	public String getRoot() {
		return root;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setAssigningAuthorityName(String assigningAuthorityName) {
		this.assigningAuthorityName = assigningAuthorityName;
	}
}
