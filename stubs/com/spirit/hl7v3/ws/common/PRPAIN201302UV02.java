/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** PRPA_IN201302UV02: Patient Registry Record Revised (ITI-44 update; ITI-46 update notification). */
@XmlRootElement(name = "PRPA_IN201302UV02")
@XmlAccessorType(XmlAccessType.FIELD)
public class PRPAIN201302UV02 extends V3Message {

	protected ControlActProcess controlActProcess;

	public ControlActProcess getControlActProcess() {
		return controlActProcess;
	}

	public void setControlActProcess(ControlActProcess controlActProcess) {
		this.controlActProcess = controlActProcess;
	}
}
