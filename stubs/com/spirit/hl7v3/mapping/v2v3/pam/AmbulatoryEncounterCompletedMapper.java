/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pam (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pam;

import com.spirit.hl7v3.ws.common.PRPAIN401003UV02;

/** Maps the discharge of an outpatient (ADT A03, A06 from outpatient) to PRPA_IN401003UV02. */
public class AmbulatoryEncounterCompletedMapper extends EncounterMapper<PRPAIN401003UV02> {

	public AmbulatoryEncounterCompletedMapper() {
		super(PRPAIN401003UV02::new, "PRPA_IN401003UV02", "AMB", "completed");
	}
}
