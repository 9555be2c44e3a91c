/* Stand-in for the maker's com.spirit.hl7v3.mapping.v3v2.pdq (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v3v2.pdq;

import com.spirit.hl7v3.mapping.MappingException;
import com.spirit.hl7v3.mapping.V3V2Mapper;
import com.spirit.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

/** Maps the acknowledgement of a cancelled PDQ query (MCCI_IN000002UV01) to ACK^J01 v2.5, the answer to QCN^J01. */
public class CancelQueryResponseMapper extends V3V2Mapper<MCCIIN000002UV01> {

	@Override
	public Message map_v3v2(MCCIIN000002UV01 in) throws MappingException {
		Message m = newMessage("2.5", "ACK", "ACK", "J01", in);
		try {
			AcknowledgementMapper.setAcknowledgement(new Terser(m), in.getAcknowledgement(), "2.5");
		} catch (HL7Exception e) {
			throw new MappingException("Cannot map the acknowledgement of the query cancel: " + e.getMessage(), e);
		}
		return m;
	}
}
