/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pam (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pam;

import com.spirit.hl7v3.ws.common.PRPAIN401006UV02;

/** Maps the cancelled admission of an outpatient (ADT A11) to PRPA_IN401006UV02. */
public class AmbulatoryEncounterNullifiedMapper extends EncounterMapper<PRPAIN401006UV02> {

	public AmbulatoryEncounterNullifiedMapper() {
		super(PRPAIN401006UV02::new, "PRPA_IN401006UV02", "AMB", "nullified");
	}
}
