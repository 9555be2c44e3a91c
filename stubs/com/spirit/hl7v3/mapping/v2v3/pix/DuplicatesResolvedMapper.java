/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pix (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pix;

import com.spirit.hl7v3.mapping.V2V3Mapper;
import com.spirit.hl7v3.ws.common.ControlActProcess;
import com.spirit.hl7v3.ws.common.PRPAIN201304UV02;
import com.spirit.hl7v3.ws.common.RegistrationEvent;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.util.Terser;

/**
 * Maps a merge (ADT A40, A30) to PRPA_IN201304UV02 (ITI-44 Patient Registry Duplicates Resolved): the patient of PID
 * survives, the identifiers of MRG-1 are those of the prior registration replaced. The v2 event is the control act's
 * reason code, so that the receiver tells a merge from the link, unlink and identifier changes mapped the same way.
 */
public class DuplicatesResolvedMapper extends V2V3Mapper<PRPAIN201304UV02> {

	private final String priorSegment;
	private final int priorField;

	public DuplicatesResolvedMapper() {
		this("/.MRG", 1);
	}

	/** The prior identifiers are those of a field of a segment, e.g. ("/PID2", 3). */
	protected DuplicatesResolvedMapper(String priorSegment, int priorField) {
		this.priorSegment = priorSegment;
		this.priorField = priorField;
	}

	@Override
	protected PRPAIN201304UV02 map(Terser t) throws HL7Exception {
		PRPAIN201304UV02 m = header(new PRPAIN201304UV02(), t, "PRPA_IN201304UV02");
		ControlActProcess c = registration(t, "PRPA_TE201304UV02", "/.PID", "active");
		c.getSubject().get(0).getRegistrationEvent().getReplacementOf()
				.add(new RegistrationEvent.ReplacementOf(ids(t.getSegment(priorSegment), priorField)));
		m.setControlActProcess(c);
		return m;
	}
}
