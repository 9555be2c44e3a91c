/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pdq (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pdq;

import com.spirit.hl7v3.mapping.V2V3Mapper;
import com.spirit.hl7v3.ws.common.CE;
import com.spirit.hl7v3.ws.common.II;
import com.spirit.hl7v3.ws.common.INT;
import com.spirit.hl7v3.ws.common.OtherIDs;
import com.spirit.hl7v3.ws.common.PN;
import com.spirit.hl7v3.ws.common.PRPAIN201305UV02;
import com.spirit.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.spirit.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter.IIParam;
import com.spirit.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter.ParameterList;
import com.spirit.hl7v3.ws.common.PdqControlActProcess;
import com.spirit.hl7v3.ws.common.Patient;
import com.spirit.hl7v3.ws.common.Person;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.v25.message.ADT_A01;
import ca.uhn.hl7v2.util.Terser;

/**
 * Maps a PDQ query (QBP^Q22, ITI-21) to PRPA_IN201305UV02 (ITI-47): QPD-2 the query id, QPD-3 the demographics
 * searched for (@PID.field.component.subcomponent^value: PID-3 ids, PID-5 name, PID-6 mother's maiden name, PID-7
 * birth time, PID-8 gender, PID-11 address, PID-13 telecom), QPD-8 the domains whose ids are wanted, RCP-2 how many
 * answers at once.
 */
public class FindCandidatesQueryMapper extends V2V3Mapper<PRPAIN201305UV02> {

	@Override
	protected PRPAIN201305UV02 map(Terser t) throws HL7Exception {
		PRPAIN201305UV02 m = header(new PRPAIN201305UV02(), t, "PRPA_IN201305UV02");
		PdqControlActProcess c = new PdqControlActProcess();
		c.setCode(new CE("PRPA_TE201305UV02", INTERACTION_ROOT));
		Segment qpd = t.getSegment("/.QPD");
		PRPAMT201306UV02QueryByParameter q = new PRPAMT201306UV02QueryByParameter();
		q.setQueryId(ii(setting("defaultRoot", m.getSender().getDevice().getId().getRoot()), Terser.get(qpd, 2, 0, 1, 1)));
		String quantity = t.get("/.RCP-2-1");
		if (quantity != null)
			q.setInitialQuantity(new INT(Integer.valueOf(quantity.trim())));
		ParameterList l = q.getParameterList();
		// the searched values as a PID, mapped as a patient
		Segment pid = new ADT_A01().getPID();
		for (int i = 0; i < qpd.getField(3).length; i++) {
			String field = Terser.get(qpd, 3, i, 1, 1);
			String value = Terser.get(qpd, 3, i, 2, 1);
			if (field == null || value == null || !field.startsWith("@PID."))
				continue;
			String[] p = field.substring(5).split("\\.");
			int f = Integer.parseInt(p[0]), comp = p.length > 1 ? Integer.parseInt(p[1]) : 1, sub = p.length > 2 ? Integer.parseInt(p[2]) : 1;
			int rep = 0;
			while (Terser.get(pid, f, rep, comp, sub) != null)
				rep++;
			Terser.set(pid, f, rep, comp, sub, value);
		}
		Patient patient = patient(new Terser(pid.getMessage()), "/.PID", "active");
		Person person = patient.getPatientPerson();
		for (II id : patient.getId())
			l.livingSubjectId.add(param(id, "LivingSubject.id"));
		for (OtherIDs o : person.getAsOtherIDs())
			l.livingSubjectId.add(param(o.getId().get(0), "LivingSubject.id"));
		if (!person.getName().isEmpty()) {
			l.livingSubjectName = new PRPAMT201306UV02QueryByParameter.PNParam();
			l.livingSubjectName.value = person.getName().get(0);
			l.livingSubjectName.semanticsText = "LivingSubject.name";
		}
		if (Terser.get(pid, 6, 0, 1, 1) != null) {
			PN n = new PN();
			n.setFamily(Terser.get(pid, 6, 0, 1, 1));
			l.mothersMaidenName = new PRPAMT201306UV02QueryByParameter.PNParam();
			l.mothersMaidenName.value = n;
			l.mothersMaidenName.semanticsText = "Person.MothersMaidenName";
		}
		if (person.getAdministrativeGenderCode() != null) {
			l.livingSubjectAdministrativeGender = new PRPAMT201306UV02QueryByParameter.CEParam();
			l.livingSubjectAdministrativeGender.value = person.getAdministrativeGenderCode();
		}
		if (person.getBirthTime() != null) {
			l.livingSubjectBirthTime = new PRPAMT201306UV02QueryByParameter.TSParam();
			l.livingSubjectBirthTime.value = person.getBirthTime();
		}
		if (!person.getAddr().isEmpty()) {
			l.patientAddress = new PRPAMT201306UV02QueryByParameter.ADParam();
			l.patientAddress.value = person.getAddr().get(0);
		}
		if (!person.getTelecom().isEmpty()) {
			l.patientTelecom = new PRPAMT201306UV02QueryByParameter.TELParam();
			l.patientTelecom.value = person.getTelecom().get(0);
		}
		for (int i = 0; i < qpd.getField(8).length; i++) {
			String namespace = Terser.get(qpd, 8, i, 4, 1);
			String universalId = Terser.get(qpd, 8, i, 4, 2);
			if (namespace != null || universalId != null)
				l.otherIDsScopingOrganization.add(param(ii(cx(null, namespace, universalId).getRoot(), null), "OtherIDs.scopingOrganization.id"));
		}
		c.setQueryByParameter(q);
		m.setControlActProcess(c);
		return m;
	}

	private static IIParam param(II value, String semanticsText) {
		IIParam p = new IIParam();
		p.value = value;
		p.semanticsText = semanticsText;
		return p;
	}
}
