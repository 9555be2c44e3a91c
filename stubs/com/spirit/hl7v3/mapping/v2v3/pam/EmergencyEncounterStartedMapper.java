/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pam (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pam;

import com.spirit.hl7v3.ws.common.PRPAIN403001UV02;

/** Maps the admission of an emergency patient (ADT A01/A04) to PRPA_IN403001UV02. */
public class EmergencyEncounterStartedMapper extends EncounterMapper<PRPAIN403001UV02> {

	public EmergencyEncounterStartedMapper() {
		super(PRPAIN403001UV02::new, "PRPA_IN403001UV02", "EMER", "active");
	}
}
