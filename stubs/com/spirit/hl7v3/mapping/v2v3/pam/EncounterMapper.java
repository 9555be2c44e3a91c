/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pam (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pam;

import com.spirit.hl7v3.mapping.V2V3Mapper;
import com.spirit.hl7v3.ws.common.CE;
import com.spirit.hl7v3.ws.common.CS;
import com.spirit.hl7v3.ws.common.EncounterMessage;
import com.spirit.hl7v3.ws.common.EncounterMessage.Encounter;
import com.spirit.hl7v3.ws.common.TS;

import java.util.function.Supplier;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

/**
 * Base of the ITI-31 v3 mappers: maps an ADT encounter event to its v3 message (interaction, status of the
 * encounter as the event leaves it): encounter id PV1-19, class (AMB, IMP, EMER; else from PV1-2), time PV1-44 ..
 * PV1-45, the patient of PID, location PV1-3.
 */
public abstract class EncounterMapper<T extends EncounterMessage> extends V2V3Mapper<T> {

	private final Supplier<T> message;
	private final String interactionId;
	private final String encounterCode;
	private final String status;
	private final String mood;

	protected EncounterMapper(Supplier<T> message, String interactionId, String encounterCode, String status) {
		this(message, interactionId, encounterCode, status, "EVN");
	}

	protected EncounterMapper(Supplier<T> message, String interactionId, String encounterCode, String status, String mood) {
		this.message = message;
		this.interactionId = interactionId;
		this.encounterCode = encounterCode;
		this.status = status;
		this.mood = mood;
	}

	@Override
	protected T map(Terser t) throws HL7Exception {
		T m = header(message.get(), t, interactionId);
		m.getControlActProcess().setCode(new CE(interactionId.replace("_IN", "_TE"), INTERACTION_ROOT));
		Encounter e = m.getControlActProcess().getEncounterEvent();
		e.setMoodCode(mood);
		Segment pv1 = t.getSegment("/.PV1");
		if (Terser.get(pv1, 19, 0, 1, 1) != null)
			e.getId().add(cx(Terser.get(pv1, 19, 0, 1, 1), Terser.get(pv1, 19, 0, 4, 1), Terser.get(pv1, 19, 0, 4, 2)));
		String patientClass = Terser.get(pv1, 2, 0, 1, 1);
		String code = encounterCode != null ? encounterCode
				: "I".equals(patientClass) ? "IMP" : "O".equals(patientClass) ? "AMB" : "E".equals(patientClass) ? "EMER" : patientClass;
		if (code != null)
			e.setCode(new CE(code, "2.16.840.1.113883.5.4"));
		e.setStatusCode(new CS(status));
		String admit = Terser.get(pv1, 44, 0, 1, 1);
		String discharge = Terser.get(pv1, 45, 0, 1, 1);
		if (admit != null || discharge != null)
			e.setEffectiveTime(new EncounterMessage.Interval(admit == null ? null : new TS(admit), discharge == null ? null : new TS(discharge)));
		e.setPatient(patient(t, "/.PID", "active"));
		StringBuilder location = new StringBuilder();
		for (int c = 1; c <= 3; c++)
			if (Terser.get(pv1, 3, 0, c, 1) != null)
				location.append(location.length() == 0 ? "" : "^").append(Terser.get(pv1, 3, 0, c, 1));
		String facility = Terser.get(pv1, 3, 0, 4, 2);
		if (location.length() > 0)
			e.getLocation().add(new EncounterMessage.Location(ii(facility != null ? facility : setting("defaultRoot", null), location.toString())));
		return m;
	}
}
