/* Stand-in for the maker's com.spirit.hl7v3.clients (not served): only what this project calls. */
package com.spirit.hl7v3.clients;

import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRPAIN201302UV02;
import com.spirit.hl7v3.ws.pixconsumer.PIXConsumerPortType;

import javax.xml.ws.WebServiceException;

/** Client of a v3 PIX Consumer: PIX update notification (ITI-46). */
public class PixV3NotificationConsumer extends V3Client implements PIXConsumerPortType {

	public MCCIIN000002UV01 recordRevisedNotificationSend(PRPAIN201302UV02 message) throws HL7ClientException {
		return send(message, MCCIIN000002UV01.class, "urn:hl7-org:v3:PRPA_IN201302UV02");
	}

	public MCCIIN000002UV01 pixConsumerPRPAIN201302UV02(PRPAIN201302UV02 message) {
		try {
			return recordRevisedNotificationSend(message);
		} catch (HL7ClientException e) {
			throw new WebServiceException(e.getMessage(), e);
		}
	}
}
