/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pam (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pam;

import com.spirit.hl7v3.ws.common.PRPAIN403003UV02;

/** Maps the discharge of an emergency patient (ADT A03) to PRPA_IN403003UV02. */
public class EmergencyEncounterCompletedMapper extends EncounterMapper<PRPAIN403003UV02> {

	public EmergencyEncounterCompletedMapper() {
		super(PRPAIN403003UV02::new, "PRPA_IN403003UV02", "EMER", "completed");
	}
}
