/* Stand-in for the maker's com.spirit.hl7v3.clients (not served): only what this project calls. */
package com.spirit.hl7v3.clients;

import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRPAIN201305UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201306UV02;
import com.spirit.hl7v3.ws.common.QUQIIN000003UV01Type;

/** Client of a v3 PDQ Supplier (ITI-47): query, continuation and cancel of a query. */
public class PdqV3Consumer extends V3Client {

	public PRPAIN201306UV02 findCandidatesQuerySend(PRPAIN201305UV02 message) throws HL7ClientException {
		return send(message, PRPAIN201306UV02.class, "urn:hl7-org:v3:PRPA_IN201305UV02");
	}

	public PRPAIN201306UV02 activateQueryContinueSend(QUQIIN000003UV01Type message) throws HL7ClientException {
		return send(message, PRPAIN201306UV02.class, "urn:hl7-org:v3:QUQI_IN000003UV01_Continue");
	}

	public MCCIIN000002UV01 activateQueryCancelSend(QUQIIN000003UV01Type message) throws HL7ClientException {
		return send(message, MCCIIN000002UV01.class, "urn:hl7-org:v3:QUQI_IN000003UV01_Cancel");
	}
}
