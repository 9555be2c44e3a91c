/* Stands in for the maker's v3 server (not served): its v3 PDQ Supplier. */
package com.spirit.hl7v3.server;

import com.spirit.hl7v3.mapping.V2V3Mapper;
import com.spirit.hl7v3.ws.common.AD;
import com.spirit.hl7v3.ws.common.CE;
import com.spirit.hl7v3.ws.common.ControlActProcess;
import com.spirit.hl7v3.ws.common.II;
import com.spirit.hl7v3.ws.common.INT;
import com.spirit.hl7v3.ws.common.PN;
import com.spirit.hl7v3.ws.common.PRPAIN201305UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201306UV02;
import com.spirit.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.spirit.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter.IIParam;
import com.spirit.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter.ParameterList;
import com.spirit.hl7v3.ws.common.Patient;
import com.spirit.hl7v3.ws.common.PdqControlActProcess;
import com.spirit.hl7v3.ws.common.Person;
import com.spirit.hl7v3.ws.common.QUQIIN000003UV01Type;
import com.spirit.hl7v3.ws.common.QueryAck;
import com.spirit.hl7v3.ws.common.RegistrationEvent;
import com.spirit.hl7v3.ws.common.TEL;
import com.spirit.hl7v3.ws.common.V3Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers PRPA_IN201305UV02 with PRPA_IN201306UV02: the patients of the PIX Manager that match every parameter of
 * the query (ids; name, birth time, gender, address, telecom, a value ending in * matching as a prefix), at most its
 * initial quantity; QUQI_IN000003UV01 gives the next ones of a query (by query id), QUQI_IN000003UV01_Cancel ends it.
 */
class PdqSupplier {

	private final PixManager pixManager;
	/** The patients of each query (by query id) not yet given. */
	private final Map<String, List<Patient>> pending = new HashMap<String, List<Patient>>();

	PdqSupplier(PixManager pixManager) {
		this.pixManager = pixManager;
	}

	V3Message take(V3Message m) {
		if (m instanceof QUQIIN000003UV01Type) {
			QUQIIN000003UV01Type.QueryContinuation c = ((QUQIIN000003UV01Type) m).getControlActProcess().getQueryContinuation();
			List<Patient> rest = pending.remove(PixManager.text(c.getQueryId()));
			if (m instanceof QUQIIN000003UV01Type.Cancel)
				return V3Server.ack(m, rest == null ? "204" : null, "Unknown query " + PixManager.text(c.getQueryId()));
			return answer(m, c.getQueryId(), rest, c.getContinuationQuantity());
		}
		if (!(m instanceof PRPAIN201305UV02))
			return V3Server.ack(m, "200", "A PDQ Supplier does not take " + m.getClass().getSimpleName());
		PRPAMT201306UV02QueryByParameter by = ((PRPAIN201305UV02) m).getControlActProcess().getQueryByParameter();
		List<Patient> found = new ArrayList<Patient>();
		for (List<Patient> group : pixManager.groups)
			for (Patient p : group)
				if (matches(p, by.getParameterList()))
					found.add(p);
		PRPAIN201306UV02 a = answer(m, by.getQueryId(), found, by.getInitialQuantity());
		a.getControlActProcess().setQueryByParameter(by);
		return a;
	}

	/** The next patients of a query (null: an unknown query), at most a quantity; keeps the others for a continuation. */
	private PRPAIN201306UV02 answer(V3Message request, II queryId, List<Patient> patients, INT quantity) {
		PRPAIN201306UV02 a = V3Server.wrap(new PRPAIN201306UV02(), "PRPA_IN201306UV02", request);
		a.getAcknowledgement().add(V3Server.acknowledgement(request.getId(), patients == null ? "204" : null, "Unknown query " + PixManager.text(queryId)));
		PdqControlActProcess c = new PdqControlActProcess();
		c.setCode(new CE("PRPA_TE201306UV02", V2V3Mapper.INTERACTION_ROOT));
		a.setControlActProcess(c);
		if (patients == null) {
			c.setQueryAck(PixManager.queryAck(queryId, "AE"));
			return a;
		}
		int n = quantity == null || quantity.getValue() == null ? patients.size() : Math.min(quantity.getValue(), patients.size());
		for (int i = 0; i < n; i++)
			c.getSubject().add(new ControlActProcess.Subject(new RegistrationEvent("active", patients.get(i), null)));
		if (n < patients.size())
			pending.put(PixManager.text(queryId), new ArrayList<Patient>(patients.subList(n, patients.size())));
		else
			pending.remove(PixManager.text(queryId));
		QueryAck qa = PixManager.queryAck(queryId, patients.isEmpty() ? "NF" : "OK");
		qa.setResultTotalQuantity(new INT(patients.size()));
		qa.setResultCurrentQuantity(new INT(n));
		qa.setResultRemainingQuantity(new INT(patients.size() - n));
		c.setQueryAck(qa);
		return a;
	}

	private static boolean matches(Patient p, ParameterList l) {
		Person person = p.getPatientPerson();
		for (IIParam id : l.livingSubjectId)
			if (PixManager.held(p, id.value) == null)
				return false;
		if (l.livingSubjectName != null && !name(person.getName(), l.livingSubjectName.value))
			return false;
		if (l.livingSubjectBirthTime != null && !like(person.getBirthTime() == null ? null : person.getBirthTime().getValue(), l.livingSubjectBirthTime.value.getValue()))
			return false;
		if (l.livingSubjectAdministrativeGender != null && !like(person.getAdministrativeGenderCode() == null ? null
				: person.getAdministrativeGenderCode().getCode(), l.livingSubjectAdministrativeGender.value.getCode()))
			return false;
		if (l.patientAddress != null && !address(person.getAddr(), l.patientAddress.value))
			return false;
		if (l.patientTelecom != null) {
			for (TEL t : person.getTelecom())
				if (like(t.getValue(), l.patientTelecom.value.getValue()))
					return true;
			return false;
		}
		return true;
	}

	private static boolean name(List<PN> names, PN wanted) {
		for (PN n : names) {
			boolean given = n.getGiven().size() >= wanted.getGiven().size();
			for (int i = 0; given && i < wanted.getGiven().size(); i++)
				given = like(n.getGiven().get(i), wanted.getGiven().get(i));
			if (given && like(n.getFamily(), wanted.getFamily()))
				return true;
		}
		return false;
	}

	private static boolean address(List<AD> addresses, AD wanted) {
		for (AD a : addresses)
			if (like(a.getStreetAddressLine(), wanted.getStreetAddressLine()) && like(a.getCity(), wanted.getCity())
					&& like(a.getState(), wanted.getState()) && like(a.getPostalCode(), wanted.getPostalCode())
					&& like(a.getCountry(), wanted.getCountry()))
				return true;
		return false;
	}

	/** Whether a value is the one wanted (no matter the case; one ending in * is a prefix); nothing wanted: any value. */
	private static boolean like(String value, String wanted) {
		if (wanted == null)
			return true;
		if (value == null)
			return false;
		if (wanted.endsWith("*"))
			return value.toLowerCase().startsWith(wanted.substring(0, wanted.length() - 1).toLowerCase());
		return value.equalsIgnoreCase(wanted);
	}
}
