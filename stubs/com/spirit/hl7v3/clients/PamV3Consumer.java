/* Stand-in for the maker's com.spirit.hl7v3.clients (not served): only what this project calls. */
package com.spirit.hl7v3.clients;

import com.spirit.hl7v3.ws.common.EncounterMessage;
import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRPAIN302011UV02;
import com.spirit.hl7v3.ws.common.PRPAIN302012UV02;
import com.spirit.hl7v3.ws.common.PRPAIN401001UV02;
import com.spirit.hl7v3.ws.common.PRPAIN401003UV02;
import com.spirit.hl7v3.ws.common.PRPAIN401006UV02;
import com.spirit.hl7v3.ws.common.PRPAIN402001UV02;
import com.spirit.hl7v3.ws.common.PRPAIN402003UV02;
import com.spirit.hl7v3.ws.common.PRPAIN402006UV02;
import com.spirit.hl7v3.ws.common.PRPAIN402007UV02;
import com.spirit.hl7v3.ws.common.PRPAIN403001UV02;
import com.spirit.hl7v3.ws.common.PRPAIN403003UV02;
import com.spirit.hl7v3.ws.common.PRPAIN403006UV02;
import com.spirit.hl7v3.ws.common.PRPAIN412001UV02;
import com.spirit.hl7v3.ws.common.PRSCIN020101UV01;

import javax.xml.bind.annotation.XmlRootElement;

/** Client of a v3 Patient Encounter Consumer (ITI-31 v3): each encounter message, answered by an acknowledgement. */
public class PamV3Consumer extends V3Client {

	/** Sends the message with its interaction (the root element name) as SOAP action. */
	private MCCIIN000002UV01 notify(EncounterMessage message) throws HL7ClientException {
		return send(message, MCCIIN000002UV01.class, "urn:hl7-org:v3:" + message.getClass().getAnnotation(XmlRootElement.class).name());
	}

	public MCCIIN000002UV01 ambulatoryEncounterStartedSend(PRPAIN401001UV02 message) throws HL7ClientException {
		return notify(message);
	}

	public MCCIIN000002UV01 ambulatoryEncounterCompletedSend(PRPAIN401003UV02 message) throws HL7ClientException {
		return notify(message);
	}

	public MCCIIN000002UV01 ambulatoryEncounterNullifiedSend(PRPAIN401006UV02 message) throws HL7ClientException {
		return notify(message);
	}

	public MCCIIN000002UV01 inpatientEncounterStartedSend(PRPAIN402001UV02 message) throws HL7ClientException {
		return notify(message);
	}

	public MCCIIN000002UV01 inpatientEncounterCompletedSend(PRPAIN402003UV02 message) throws HL7ClientException {
		return notify(message);
	}

	public MCCIIN000002UV01 inpatientEncounterEventNullifiedSend(PRPAIN402006UV02 message) throws HL7ClientException {
		return notify(message);
	}

	public MCCIIN000002UV01 inpatientDischargeCanceledSend(PRPAIN402007UV02 message) throws HL7ClientException {
		return notify(message);
	}

	public MCCIIN000002UV01 emergencyEncounterStartedSend(PRPAIN403001UV02 message) throws HL7ClientException {
		return notify(message);
	}

	public MCCIIN000002UV01 emergencyEncounterCompletedSend(PRPAIN403003UV02 message) throws HL7ClientException {
		return notify(message);
	}

	public MCCIIN000002UV01 emergencyEncounterNullifiedSend(PRPAIN403006UV02 message) throws HL7ClientException {
		return notify(message);
	}

	public MCCIIN000002UV01 inpatientAdmissionScheduledSend(PRPAIN412001UV02 message) throws HL7ClientException {
		return notify(message);
	}

	public MCCIIN000002UV01 scheduledInpatientAdmissionCanceledSend(PRSCIN020101UV01 message) throws HL7ClientException {
		return notify(message);
	}

	public MCCIIN000002UV01 patientLocationChangedSend(PRPAIN302011UV02 message) throws HL7ClientException {
		return notify(message);
	}

	public MCCIIN000002UV01 patientLocationChangeCancelledSend(PRPAIN302012UV02 message) throws HL7ClientException {
		return notify(message);
	}
}
