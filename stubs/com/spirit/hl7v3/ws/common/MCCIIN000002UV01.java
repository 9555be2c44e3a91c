/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** MCCI_IN000002UV01: the accept acknowledgement that answers a v3 message. */
@XmlRootElement(name = "MCCI_IN000002UV01")
@XmlAccessorType(XmlAccessType.FIELD)
public class MCCIIN000002UV01 extends V3Message {

	protected List<Acknowledgement> acknowledgement = new ArrayList<Acknowledgement>();

	public List<Acknowledgement> getAcknowledgement() {
		return acknowledgement;
	}
}
