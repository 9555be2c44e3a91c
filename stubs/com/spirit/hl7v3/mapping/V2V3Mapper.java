/* Stand-in for the maker's com.spirit.hl7v3.mapping (not served): only what this project calls. */
package com.spirit.hl7v3.mapping;

import com.spirit.hl7v3.ws.common.AD;
import com.spirit.hl7v3.ws.common.CE;
import com.spirit.hl7v3.ws.common.CS;
import com.spirit.hl7v3.ws.common.ControlActProcess;
import com.spirit.hl7v3.ws.common.II;
import com.spirit.hl7v3.ws.common.OtherIDs;
import com.spirit.hl7v3.ws.common.PN;
import com.spirit.hl7v3.ws.common.Party;
import com.spirit.hl7v3.ws.common.Patient;
import com.spirit.hl7v3.ws.common.Person;
import com.spirit.hl7v3.ws.common.RegistrationEvent;
import com.spirit.hl7v3.ws.common.TEL;
import com.spirit.hl7v3.ws.common.TS;
import com.spirit.hl7v3.ws.common.V3Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

/**
 * Base of the v2->v3 mappers: the transmission wrapper from MSH, the control act and the patient from PID
 * (identifiers, names, gender, birth time, addresses, telecom), as IHE ITI-44/45/46/47 map them.
 */
public abstract class V2V3Mapper<T extends V3Message> extends Mapper {

	/** Code system of HL7 v3 interaction and trigger event ids. */
	public static final String INTERACTION_ROOT = "2.16.840.1.113883.1.6";
	/** Code system of the HL7 v2 event types (table 0003). */
	public static final String V2_EVENT_TYPES = "2.16.840.1.113883.12.3";

	public T map_v2v3(Message in) throws MappingException {
		try {
			return map(new Terser(in));
		} catch (HL7Exception e) {
			throw new MappingException("Cannot map " + in.getName() + " to HL7 v3: " + e.getMessage(), e);
		}
	}

	/** Maps the message; the updatable fields replace, in the message as sent, what their paths point at. */
	public T map_v2v3(Message in, List<Pair<String, String>> updatableFields) throws MappingException {
		T m = map_v2v3(in);
		m.getUpdatableFields().addAll(updatableFields);
		return m;
	}

	protected abstract T map(Terser t) throws HL7Exception;

	/** Sets the transmission wrapper: id from MSH-10, creation time MSH-7, receiver MSH-5/6, sender MSH-3/4. */
	protected T header(T m, Terser t, String interactionId) throws HL7Exception {
		II sender = hd(t, "/MSH-3");
		m.setId(ii(setting("defaultRoot", sender.getRoot()), t.get("/MSH-10")));
		String time = t.get("/MSH-7-1");
		m.setCreationTime(new TS(time != null ? time : new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
		m.setInteractionId(ii(INTERACTION_ROOT, interactionId));
		String processing = t.get("/MSH-11-1");
		m.setProcessingCode(new CS(processing != null ? processing : "P"));
		m.setProcessingModeCode(new CS("T"));
		m.setAcceptAckCode(new CS("AL"));
		m.getReceiver().add(new Party("RCV", hd(t, "/MSH-5"), hd(t, "/MSH-6")));
		m.setSender(new Party("SND", sender, hd(t, "/MSH-4")));
		return m;
	}

	/** A control act of the trigger event (e.g. PRPA_TE201301UV02), with the v2 event (MSH-9-2) as reason. */
	protected ControlActProcess controlActProcess(Terser t, String triggerEvent) throws HL7Exception {
		ControlActProcess c = new ControlActProcess();
		c.setCode(new CE(triggerEvent, INTERACTION_ROOT));
		String event = t.get("/MSH-9-2");
		if (event != null)
			c.getReasonCode().add(new CE(event, V2_EVENT_TYPES));
		return c;
	}

	/** A registration event of the patient of the segment, kept by the organization of its first identifier. */
	protected ControlActProcess registration(Terser t, String triggerEvent, String segment, String status) throws HL7Exception {
		Patient p = patient(t, segment, status);
		II custodian = new II();
		custodian.setRoot(p.getId().isEmpty() ? null : p.getId().get(0).getRoot());
		ControlActProcess c = controlActProcess(t, triggerEvent);
		c.getSubject().add(new ControlActProcess.Subject(new RegistrationEvent(status, p, custodian)));
		return c;
	}

	/**
	 * The patient of a PID segment (e.g. "/.PID", "/PID2"): the first identifier of PID-3 as its id, the others
	 * as ids in other domains; PID-5 names, PID-7 birth time, PID-8 gender, PID-11 addresses, PID-13/14 telecom.
	 */
	protected Patient patient(Terser t, String segment, String status) throws HL7Exception {
		Segment pid = t.getSegment(segment);
		Patient p = new Patient();
		p.setStatusCode(new CS(status));
		Person person = new Person();
		p.setPatientPerson(person);
		List<II> ids = ids(pid, 3);
		for (int i = 0; i < ids.size(); i++)
			if (i == 0)
				p.getId().add(ids.get(i));
			else
				person.getAsOtherIDs().add(new OtherIDs(ids.get(i)));
		for (int i = 0; i < pid.getField(5).length; i++) {
			PN n = new PN();
			n.setFamily(Terser.get(pid, 5, i, 1, 1));
			add(n.getGiven(), Terser.get(pid, 5, i, 2, 1));
			add(n.getGiven(), Terser.get(pid, 5, i, 3, 1));
			n.setSuffix(Terser.get(pid, 5, i, 4, 1));
			n.setPrefix(Terser.get(pid, 5, i, 5, 1));
			String type = Terser.get(pid, 5, i, 7, 1);
			n.setUse("L".equals(type) ? "L" : "A".equals(type) ? "P" : null);
			person.getName().add(n);
		}
		String birth = Terser.get(pid, 7, 0, 1, 1);
		if (birth != null)
			person.setBirthTime(new TS(birth));
		String gender = Terser.get(pid, 8, 0, 1, 1);
		if (gender != null)
			person.setAdministrativeGenderCode(new CE("M".equals(gender) || "F".equals(gender) ? gender : "UN", "2.16.840.1.113883.5.1"));
		for (int i = 0; i < pid.getField(11).length; i++) {
			AD a = new AD();
			a.setStreetAddressLine(Terser.get(pid, 11, i, 1, 1));
			a.setCity(Terser.get(pid, 11, i, 3, 1));
			a.setState(Terser.get(pid, 11, i, 4, 1));
			a.setPostalCode(Terser.get(pid, 11, i, 5, 1));
			a.setCountry(Terser.get(pid, 11, i, 6, 1));
			a.setUse("H".equals(Terser.get(pid, 11, i, 7, 1)) ? "H" : null);
			person.getAddr().add(a);
		}
		telecom(person, pid, 13, "HP");
		telecom(person, pid, 14, "WP");
		return p;
	}

	private static void telecom(Person person, Segment pid, int field, String use) throws HL7Exception {
		for (int i = 0; i < pid.getField(field).length; i++) {
			String phone = Terser.get(pid, field, i, 1, 1);
			String email = Terser.get(pid, field, i, 4, 1);
			if (phone != null)
				person.getTelecom().add(new TEL("tel:" + phone, use));
			if (email != null)
				person.getTelecom().add(new TEL("mailto:" + email, use));
		}
	}

	private static void add(List<String> l, String s) {
		if (s != null)
			l.add(s);
	}

	/** The identifiers (CX) of a field, e.g. PID-3 or MRG-1. */
	protected List<II> ids(Segment s, int field) throws HL7Exception {
		List<II> l = new ArrayList<II>();
		for (int i = 0; i < s.getField(field).length; i++)
			if (Terser.get(s, field, i, 1, 1) != null)
				l.add(cx(Terser.get(s, field, i, 1, 1), Terser.get(s, field, i, 4, 1), Terser.get(s, field, i, 4, 2)));
		return l;
	}

	/** An identifier in a domain: root = the domain's universal id, else the one configured for its namespace. */
	protected II cx(String id, String namespace, String universalId) {
		II ii = ii(universalId != null ? universalId : setting("domain." + namespace, setting("defaultRoot", null)), id);
		ii.setAssigningAuthorityName(namespace);
		return ii;
	}

	/** An application or facility (HD): root = its universal id (else configured for its namespace), else the namespace as extension. */
	protected II hd(Terser t, String path) throws HL7Exception {
		String namespace = t.get(path + "-1");
		String root = t.get(path + "-2");
		if (root == null && namespace != null)
			root = setting("domain." + namespace, null);
		return root != null ? ii(root, null) : ii(setting("defaultRoot", null), namespace);
	}

	protected static II ii(String root, String extension) {
		II ii = new II();
		ii.setRoot(root);
		ii.setExtension(extension);
		return ii;
	}
}
