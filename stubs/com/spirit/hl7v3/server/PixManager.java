/* Stands in for the maker's v3 server (not served): its v3 PIX Manager. */
package com.spirit.hl7v3.server;

import com.spirit.hl7v3.mapping.V2V3Mapper;
import com.spirit.hl7v3.ws.common.CE;
import com.spirit.hl7v3.ws.common.CS;
import com.spirit.hl7v3.ws.common.ControlActProcess;
import com.spirit.hl7v3.ws.common.II;
import com.spirit.hl7v3.ws.common.OtherIDs;
import com.spirit.hl7v3.ws.common.PRPAIN201301UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201302UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201303UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201304UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201309UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201310UV02;
import com.spirit.hl7v3.ws.common.PRPAMT201307UV02QueryByParameter;
import com.spirit.hl7v3.ws.common.Patient;
import com.spirit.hl7v3.ws.common.PixQueryControlActProcess;
import com.spirit.hl7v3.ws.common.QueryAck;
import com.spirit.hl7v3.ws.common.RegistrationEvent;
import com.spirit.hl7v3.ws.common.V3Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Keeps the patients it is fed in memory, each as received (its first id, the others as ids in other domains), in
 * groups of linked patients: PRPA_IN201301UV02 adds a patient (or replaces the one of its first id), 201302 revises,
 * 201303 removes, 201304 resolves duplicates as the v2 event of its reason code says (A24 link, A37 unlink, A43 move
 * of the prior id, A47 change of the prior id, else a merge: the prior patient goes, its links pass to the survivor).
 * Each is acknowledged AA, or AE when a patient that it names is not held. PRPA_IN201309UV02 is answered with
 * PRPA_IN201310UV02: the other ids of the patient's group (of the data sources asked for).
 */
class PixManager {

	final List<List<Patient>> groups = new ArrayList<List<Patient>>();

	V3Message take(V3Message m) {
		if (m instanceof PRPAIN201309UV02)
			return query((PRPAIN201309UV02) m);
		String unknown = null;
		if (m instanceof PRPAIN201301UV02)
			add(patient(((PRPAIN201301UV02) m).getControlActProcess()));
		else if (m instanceof PRPAIN201302UV02)
			unknown = change(patient(((PRPAIN201302UV02) m).getControlActProcess()), false);
		else if (m instanceof PRPAIN201303UV02)
			unknown = change(patient(((PRPAIN201303UV02) m).getControlActProcess()), true);
		else if (m instanceof PRPAIN201304UV02)
			unknown = resolve(((PRPAIN201304UV02) m).getControlActProcess());
		else
			return V3Server.ack(m, "200", "A PIX Manager does not take " + m.getClass().getSimpleName());
		return unknown == null ? V3Server.ack(m, null, null) : V3Server.ack(m, "204", "Unknown patient " + unknown);
	}

	private static Patient patient(ControlActProcess c) {
		return c.getSubject().get(0).getRegistrationEvent().getSubject1().getPatient();
	}

	/** Adds a patient in a group of its own, or revises the one of its first id. */
	private void add(Patient p) {
		Patient old = find(p.getId().get(0));
		if (old == null)
			alone(p);
		else
			replace(old, p);
	}

	private void alone(Patient p) {
		List<Patient> group = new ArrayList<Patient>();
		group.add(p);
		groups.add(group);
	}

	/** Revises the patient of the first id of a patient, or removes it; returns that id (as text) when not held, else null. */
	private String change(Patient p, boolean remove) {
		Patient old = find(p.getId().get(0));
		if (old == null)
			return text(p.getId().get(0));
		if (remove)
			remove(old);
		else
			replace(old, p);
		return null;
	}

	/** Puts a patient in the place of the one it revises; the ids of that one which it lacks stay, as ids in other domains. */
	private void replace(Patient old, Patient p) {
		for (II id : ids(old))
			if (held(p, id) == null)
				p.getPatientPerson().getAsOtherIDs().add(new OtherIDs(id));
		List<Patient> group = group(old);
		group.set(group.indexOf(old), p);
	}

	/** Resolves duplicates as the v2 event of the reason code says; returns the id (as text) of a patient not held, else null. */
	private String resolve(ControlActProcess c) {
		String event = c.getReasonCode().isEmpty() ? null : c.getReasonCode().get(0).getCode();
		RegistrationEvent r = c.getSubject().get(0).getRegistrationEvent();
		II id = r.getSubject1().getPatient().getId().get(0);
		II priorId = r.getReplacementOf().get(0).getPriorIds().get(0);
		Patient survivor = find(id);
		Patient prior = find(priorId);
		if (prior == null)
			return text(priorId);
		if (survivor == null && !"A47".equals(event))
			return text(id);
		if ("A37".equals(event)) {
			remove(prior);
			alone(prior);
		} else if ("A43".equals(event)) {
			II moved = held(prior, priorId);
			prior.getId().remove(moved);
			for (OtherIDs o : prior.getPatientPerson().getAsOtherIDs())
				o.getId().remove(moved);
			if (ids(prior).isEmpty())
				remove(prior);
			survivor.getPatientPerson().getAsOtherIDs().add(new OtherIDs(moved));
		} else if ("A47".equals(event)) {
			II changed = held(prior, priorId);
			changed.setRoot(id.getRoot());
			changed.setExtension(id.getExtension());
		} else {
			List<Patient> survivors = group(survivor);
			List<Patient> priors = group(prior);
			if (survivors != priors) {
				survivors.addAll(priors);
				groups.remove(priors);
			}
			if (!"A24".equals(event))
				remove(prior);
		}
		return null;
	}

	private PRPAIN201310UV02 query(PRPAIN201309UV02 q) {
		PRPAMT201307UV02QueryByParameter by = q.getControlActProcess().getQueryByParameter();
		II id = by.getParameterList().getPatientIdentifier().getValue();
		Patient held = find(id);
		Patient found = new Patient();
		for (Patient p : held == null ? new ArrayList<Patient>() : group(held))
			for (II other : ids(p))
				if (!same(other, id) && wanted(other, by.getParameterList().getDataSource()))
					found.getId().add(other);
		PRPAIN201310UV02 a = V3Server.wrap(new PRPAIN201310UV02(), "PRPA_IN201310UV02", q);
		a.getAcknowledgement().add(V3Server.acknowledgement(q.getId(), held == null ? "204" : null, "Unknown patient " + text(id)));
		PixQueryControlActProcess c = new PixQueryControlActProcess();
		c.setCode(new CE("PRPA_TE201310UV02", V2V3Mapper.INTERACTION_ROOT));
		if (!found.getId().isEmpty())
			c.getSubject().add(new ControlActProcess.Subject(new RegistrationEvent("active", found, null)));
		c.setQueryAck(queryAck(by.getQueryId(), held == null ? "AE" : found.getId().isEmpty() ? "NF" : "OK"));
		c.setQueryByParameter(by);
		a.setControlActProcess(c);
		return a;
	}

	private static boolean wanted(II id, List<PRPAMT201307UV02QueryByParameter.Parameter> sources) {
		for (PRPAMT201307UV02QueryByParameter.Parameter s : sources)
			if (Objects.equals(s.getValue().getRoot(), id.getRoot()))
				return true;
		return sources.isEmpty();
	}

	static QueryAck queryAck(II queryId, String responseCode) {
		QueryAck a = new QueryAck();
		a.setQueryId(queryId);
		a.setStatusCode(new CS("deliveredResponse"));
		a.setQueryResponseCode(new CS(responseCode));
		return a;
	}

	/** The patient holding an id, or null. */
	Patient find(II id) {
		for (List<Patient> group : groups)
			for (Patient p : group)
				if (held(p, id) != null)
					return p;
		return null;
	}

	/** The id of a patient (its own or in another domain) that is the same as an id, or null. */
	static II held(Patient p, II id) {
		for (II mine : ids(p))
			if (same(mine, id))
				return mine;
		return null;
	}

	static List<II> ids(Patient p) {
		List<II> ids = new ArrayList<II>(p.getId());
		if (p.getPatientPerson() != null)
			for (OtherIDs o : p.getPatientPerson().getAsOtherIDs())
				ids.addAll(o.getId());
		return ids;
	}

	private static boolean same(II a, II b) {
		return Objects.equals(a.getRoot(), b.getRoot()) && Objects.equals(a.getExtension(), b.getExtension());
	}

	static String text(II id) {
		return id.getExtension() + (id.getRoot() == null ? "" : " of " + id.getRoot());
	}

	private List<Patient> group(Patient p) {
		for (List<Patient> group : groups)
			if (group.contains(p))
				return group;
		return null;
	}

	private void remove(Patient p) {
		List<Patient> group = group(p);
		group.remove(p);
		if (group.isEmpty())
			groups.remove(group);
	}
}
