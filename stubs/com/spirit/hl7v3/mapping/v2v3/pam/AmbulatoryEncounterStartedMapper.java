/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pam (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pam;

import com.spirit.hl7v3.ws.common.PRPAIN401001UV02;

/** Maps the admission of an outpatient (ADT A01/A04, A07 to outpatient) to PRPA_IN401001UV02. */
public class AmbulatoryEncounterStartedMapper extends EncounterMapper<PRPAIN401001UV02> {

	public AmbulatoryEncounterStartedMapper() {
		super(PRPAIN401001UV02::new, "PRPA_IN401001UV02", "AMB", "active");
	}
}
