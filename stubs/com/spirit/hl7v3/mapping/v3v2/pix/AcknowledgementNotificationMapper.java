/* Stand-in for the maker's com.spirit.hl7v3.mapping.v3v2.pix (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v3v2.pix;

import com.spirit.hl7v3.mapping.MappingException;
import com.spirit.hl7v3.mapping.V3V2Mapper;
import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;

import ca.uhn.hl7v2.model.Message;

/** Maps the acknowledgement of a PIX update notification (ITI-46) to the v2.5 ACK of the notification (ITI-10). */
public class AcknowledgementNotificationMapper extends V3V2Mapper<MCCIIN000002UV01> {

	@Override
	public Message map_v3v2(MCCIIN000002UV01 in) throws MappingException {
		return AcknowledgementMapper.map_v3v2_5(in);
	}
}
