/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** PRPA_IN201305UV02: Patient Demographics Query (ITI-47), find candidates. */
@XmlRootElement(name = "PRPA_IN201305UV02")
@XmlAccessorType(XmlAccessType.FIELD)
public class PRPAIN201305UV02 extends V3Message {

	protected PdqControlActProcess controlActProcess;

	public PdqControlActProcess getControlActProcess() {
		return controlActProcess;
	}

	public void setControlActProcess(PdqControlActProcess controlActProcess) {
		this.controlActProcess = controlActProcess;
	}
}
