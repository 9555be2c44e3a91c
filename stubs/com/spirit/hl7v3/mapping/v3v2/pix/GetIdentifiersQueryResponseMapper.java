/* Stand-in for the maker's com.spirit.hl7v3.mapping.v3v2.pix (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v3v2.pix;

import com.spirit.hl7v3.mapping.MappingException;
import com.spirit.hl7v3.mapping.V3V2Mapper;
import com.spirit.hl7v3.ws.common.II;
import com.spirit.hl7v3.ws.common.OtherIDs;
import com.spirit.hl7v3.ws.common.PRPAIN201310UV02;
import com.spirit.hl7v3.ws.common.Patient;
import com.spirit.hl7v3.ws.common.PixQueryControlActProcess;
import com.spirit.hl7v3.ws.common.QueryAck;

import java.util.ArrayList;
import java.util.List;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

/**
 * Maps the answer of a PIX query (PRPA_IN201310UV02, ITI-45) to RSP^K23 v2.5 (ITI-9): MSA/ERR from the
 * acknowledgement, QAK from the query acknowledgement, PID-3 the identifiers of the patient found (PID-5 empty, type S).
 */
public class GetIdentifiersQueryResponseMapper extends V3V2Mapper<PRPAIN201310UV02> {

	@Override
	public Message map_v3v2(PRPAIN201310UV02 in) throws MappingException {
		Message m = newMessage("2.5", "RSP_K23", "RSP", "K23", in);
		Terser t = new Terser(m);
		try {
			AcknowledgementMapper.setAcknowledgement(t, in.getAcknowledgement(), "2.5");
			PixQueryControlActProcess c = in.getControlActProcess();
			QueryAck qa = c == null ? null : c.getQueryAck();
			String tag = qa == null || qa.getQueryId() == null ? null : qa.getQueryId().getExtension();
			t.set("/QAK-1", tag);
			String code = qa == null || qa.getQueryResponseCode() == null ? "AE" : qa.getQueryResponseCode().getCode();
			t.set("/QAK-2", "OK".equals(code) || "NF".equals(code) ? code : "AE");
			t.set("/QPD-1-1", "IHE PIX Query");
			t.set("/QPD-2", tag);
			if (c != null && !c.getSubject().isEmpty()) {
				Patient p = c.getSubject().get(0).getRegistrationEvent().getSubject1().getPatient();
				List<II> ids = new ArrayList<II>(p.getId());
				if (p.getPatientPerson() != null)
					for (OtherIDs o : p.getPatientPerson().getAsOtherIDs())
						ids.addAll(o.getId());
				for (int i = 0; i < ids.size(); i++) {
					String cx = "/QUERY_RESPONSE/PID-3(" + i + ")";
					t.set(cx + "-1", ids.get(i).getExtension());
					t.set(cx + "-4-2", ids.get(i).getRoot());
					t.set(cx + "-4-3", "ISO");
					t.set(cx + "-5", "PI");
				}
				t.set("/QUERY_RESPONSE/PID-5-7", "S");
			}
		} catch (HL7Exception e) {
			throw new MappingException("Cannot map the PIX query answer: " + e.getMessage(), e);
		}
		return m;
	}
}
