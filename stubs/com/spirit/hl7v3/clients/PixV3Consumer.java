/* Stand-in for the maker's com.spirit.hl7v3.clients (not served): only what this project calls. */
package com.spirit.hl7v3.clients;

import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRPAIN201301UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201302UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201303UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201304UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201309UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201310UV02;

/** Client of a v3 PIX Manager: patient identity feed (ITI-44) and PIX query (ITI-45). */
public class PixV3Consumer extends V3Client {

	public MCCIIN000002UV01 recordAddedSend(PRPAIN201301UV02 message) throws HL7ClientException {
		return send(message, MCCIIN000002UV01.class, "urn:hl7-org:v3:PRPA_IN201301UV02");
	}

	public MCCIIN000002UV01 recordRevisedSend(PRPAIN201302UV02 message) throws HL7ClientException {
		return send(message, MCCIIN000002UV01.class, "urn:hl7-org:v3:PRPA_IN201302UV02");
	}

	public MCCIIN000002UV01 recordNullifiedSend(PRPAIN201303UV02 message) throws HL7ClientException {
		return send(message, MCCIIN000002UV01.class, "urn:hl7-org:v3:PRPA_IN201303UV02");
	}

	public MCCIIN000002UV01 duplicatesResolvedSend(PRPAIN201304UV02 message) throws HL7ClientException {
		return send(message, MCCIIN000002UV01.class, "urn:hl7-org:v3:PRPA_IN201304UV02");
	}

	public PRPAIN201310UV02 getIdentifiersQuerySend(PRPAIN201309UV02 message) throws HL7ClientException {
		return send(message, PRPAIN201310UV02.class, "urn:hl7-org:v3:PRPA_IN201309UV02");
	}
}
