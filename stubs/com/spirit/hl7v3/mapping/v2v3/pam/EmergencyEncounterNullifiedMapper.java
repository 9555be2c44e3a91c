/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pam (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pam;

import com.spirit.hl7v3.ws.common.PRPAIN403006UV02;

/** Maps the cancelled admission of an emergency patient (ADT A11) to PRPA_IN403006UV02. */
public class EmergencyEncounterNullifiedMapper extends EncounterMapper<PRPAIN403006UV02> {

	public EmergencyEncounterNullifiedMapper() {
		super(PRPAIN403006UV02::new, "PRPA_IN403006UV02", "EMER", "nullified");
	}
}
