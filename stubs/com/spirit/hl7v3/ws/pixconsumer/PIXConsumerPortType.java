/* Stand-in for the maker's com.spirit.hl7v3.ws.pixconsumer (not served): only what this project calls. */
package com.spirit.hl7v3.ws.pixconsumer;

import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRPAIN201302UV02;

/** The port of a v3 PIX Consumer: takes a PIX update notification (ITI-46), answers with an acknowledgement. */
public interface PIXConsumerPortType {

	MCCIIN000002UV01 pixConsumerPRPAIN201302UV02(PRPAIN201302UV02 body);
}
