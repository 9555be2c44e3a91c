/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * PRPA_IN201306UV02: answer of a Patient Demographics Query (ITI-47): the patients found (one registration event
 * each), the query acknowledgement; attention lines may carry a continuation pointer.
 */
@XmlRootElement(name = "PRPA_IN201306UV02")
@XmlAccessorType(XmlAccessType.FIELD)
public class PRPAIN201306UV02 extends V3Message {

	protected List<MCCIMT000300UV01AttentionLine> attentionLine = new ArrayList<MCCIMT000300UV01AttentionLine>();
	protected List<Acknowledgement> acknowledgement = new ArrayList<Acknowledgement>();
	protected PdqControlActProcess controlActProcess;

	public List<MCCIMT000300UV01AttentionLine> getAttentionLine() {
		return attentionLine;
	}

	public List<Acknowledgement> getAcknowledgement() {
		return acknowledgement;
	}

	public PdqControlActProcess getControlActProcess() {
		return controlActProcess;
	}

	public void setControlActProcess(PdqControlActProcess controlActProcess) {
		this.controlActProcess = controlActProcess;
	}
}
