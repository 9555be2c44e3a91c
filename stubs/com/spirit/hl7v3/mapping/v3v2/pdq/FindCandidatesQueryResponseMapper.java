/* Stand-in for the maker's com.spirit.hl7v3.mapping.v3v2.pdq (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v3v2.pdq;

import com.spirit.hl7v3.mapping.MappingException;
import com.spirit.hl7v3.mapping.V3V2Mapper;
import com.spirit.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.spirit.hl7v3.ws.common.AD;
import com.spirit.hl7v3.ws.common.ControlActProcess;
import com.spirit.hl7v3.ws.common.II;
import com.spirit.hl7v3.ws.common.INT;
import com.spirit.hl7v3.ws.common.OtherIDs;
import com.spirit.hl7v3.ws.common.PN;
import com.spirit.hl7v3.ws.common.PRPAIN201306UV02;
import com.spirit.hl7v3.ws.common.Patient;
import com.spirit.hl7v3.ws.common.PdqControlActProcess;
import com.spirit.hl7v3.ws.common.Person;
import com.spirit.hl7v3.ws.common.QueryAck;
import com.spirit.hl7v3.ws.common.TEL;

import java.util.ArrayList;
import java.util.List;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

/**
 * Maps the answer of a PDQ query (PRPA_IN201306UV02, ITI-47) to RSP^K22 v2.5 (ITI-21): MSA/ERR from the
 * acknowledgement, QAK from the query acknowledgement (tag, response code, quantities), one PID per patient found.
 */
public class FindCandidatesQueryResponseMapper extends V3V2Mapper<PRPAIN201306UV02> {

	@Override
	public Message map_v3v2(PRPAIN201306UV02 in) throws MappingException {
		Message m = newMessage("2.5", "RSP_K21", "RSP", "K22", in);
		Terser t = new Terser(m);
		try {
			AcknowledgementMapper.setAcknowledgement(t, in.getAcknowledgement(), "2.5");
			PdqControlActProcess c = in.getControlActProcess();
			QueryAck qa = c == null ? null : c.getQueryAck();
			String tag = qa == null || qa.getQueryId() == null ? null : qa.getQueryId().getExtension();
			t.set("/QAK-1", tag);
			String code = qa == null || qa.getQueryResponseCode() == null ? "AE" : qa.getQueryResponseCode().getCode();
			t.set("/QAK-2", "OK".equals(code) || "NF".equals(code) ? code : "AE");
			if (qa != null) {
				t.set("/QAK-4", count(qa.getResultTotalQuantity()));
				t.set("/QAK-5", count(qa.getResultCurrentQuantity()));
				t.set("/QAK-6", count(qa.getResultRemainingQuantity()));
			}
			t.set("/QPD-1-1", "IHE PDQ Query");
			t.set("/QPD-2", tag);
			int n = 0;
			for (ControlActProcess.Subject s : c == null ? new ArrayList<ControlActProcess.Subject>() : c.getSubject()) {
				Segment pid = (Segment) ((Group) m.get("QUERY_RESPONSE", n)).get("PID");
				Terser.set(pid, 1, 0, 1, 1, String.valueOf(++n));
				pid(pid, s.getRegistrationEvent().getSubject1().getPatient());
			}
		} catch (HL7Exception e) {
			throw new MappingException("Cannot map the PDQ query answer: " + e.getMessage(), e);
		}
		return m;
	}

	private static String count(INT i) {
		return i == null || i.getValue() == null ? null : i.getValue().toString();
	}

	/** PID-3 the ids (own and in other domains), PID-5 names, PID-7 birth time, PID-8 gender, PID-11 addresses, PID-13/14 telecom. */
	private static void pid(Segment pid, Patient p) throws HL7Exception {
		List<II> ids = new ArrayList<II>(p.getId());
		Person person = p.getPatientPerson() == null ? new Person() : p.getPatientPerson();
		for (OtherIDs o : person.getAsOtherIDs())
			ids.addAll(o.getId());
		for (int i = 0; i < ids.size(); i++) {
			Terser.set(pid, 3, i, 1, 1, ids.get(i).getExtension());
			Terser.set(pid, 3, i, 4, 2, ids.get(i).getRoot());
			Terser.set(pid, 3, i, 4, 3, "ISO");
			Terser.set(pid, 3, i, 5, 1, "PI");
		}
		for (int i = 0; i < person.getName().size(); i++) {
			PN n = person.getName().get(i);
			Terser.set(pid, 5, i, 1, 1, n.getFamily());
			for (int g = 0; g < n.getGiven().size() && g < 2; g++)
				Terser.set(pid, 5, i, 2 + g, 1, n.getGiven().get(g));
			Terser.set(pid, 5, i, 4, 1, n.getSuffix());
			Terser.set(pid, 5, i, 5, 1, n.getPrefix());
			Terser.set(pid, 5, i, 7, 1, "P".equals(n.getUse()) ? "A" : n.getUse());
		}
		if (person.getBirthTime() != null)
			Terser.set(pid, 7, 0, 1, 1, person.getBirthTime().getValue());
		if (person.getAdministrativeGenderCode() != null)
			Terser.set(pid, 8, 0, 1, 1, "UN".equals(person.getAdministrativeGenderCode().getCode()) ? "U" : person.getAdministrativeGenderCode().getCode());
		for (int i = 0; i < person.getAddr().size(); i++) {
			AD a = person.getAddr().get(i);
			Terser.set(pid, 11, i, 1, 1, a.getStreetAddressLine());
			Terser.set(pid, 11, i, 3, 1, a.getCity());
			Terser.set(pid, 11, i, 4, 1, a.getState());
			Terser.set(pid, 11, i, 5, 1, a.getPostalCode());
			Terser.set(pid, 11, i, 6, 1, a.getCountry());
			Terser.set(pid, 11, i, 7, 1, a.getUse());
		}
		int[] reps = new int[2];
		for (TEL tel : person.getTelecom()) {
			if (tel.getValue() == null)
				continue;
			int field = "WP".equals(tel.getUse()) ? 14 : 13;
			boolean mail = tel.getValue().startsWith("mailto:");
			Terser.set(pid, field, reps[field - 13]++, mail ? 4 : 1, 1, tel.getValue().substring(tel.getValue().indexOf(':') + 1));
		}
	}
}
