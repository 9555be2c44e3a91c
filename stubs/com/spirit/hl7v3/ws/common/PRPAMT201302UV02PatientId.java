/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/** A patient id of a revise message with its update mode. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201302UV02.PatientId")
public class PRPAMT201302UV02PatientId extends II {

	@XmlAttribute
	protected PRPAMT201302UV02PatientIdUpdateMode updateMode;

	public PRPAMT201302UV02PatientId() {
	}

	public PRPAMT201302UV02PatientId(II id, PRPAMT201302UV02PatientIdUpdateMode updateMode) {
		root = id.getRoot();
		extension = id.getExtension();
		assigningAuthorityName = id.assigningAuthorityName;
		this.updateMode = updateMode;
	}
}
