/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** PRPA_IN201310UV02: answer of a PIX query (ITI-45): the patient with the identifiers found, the query acknowledgement. */
@XmlRootElement(name = "PRPA_IN201310UV02")
@XmlAccessorType(XmlAccessType.FIELD)
public class PRPAIN201310UV02 extends V3Message {

	protected List<Acknowledgement> acknowledgement = new ArrayList<Acknowledgement>();
	protected PixQueryControlActProcess controlActProcess;

	public List<Acknowledgement> getAcknowledgement() {
		return acknowledgement;
	}

	public PixQueryControlActProcess getControlActProcess() {
		return controlActProcess;
	}

	public void setControlActProcess(PixQueryControlActProcess controlActProcess) {
		this.controlActProcess = controlActProcess;
	}
}
