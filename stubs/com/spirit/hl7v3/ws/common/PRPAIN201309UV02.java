/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** PRPA_IN201309UV02: PIX query (ITI-45): the identifiers of a patient in the data sources asked for. */
@XmlRootElement(name = "PRPA_IN201309UV02")
@XmlAccessorType(XmlAccessType.FIELD)
public class PRPAIN201309UV02 extends V3Message {

	protected PixQueryControlActProcess controlActProcess;

	public PixQueryControlActProcess getControlActProcess() {
		return controlActProcess;
	}

	public void setControlActProcess(PixQueryControlActProcess controlActProcess) {
		this.controlActProcess = controlActProcess;
	}
}
