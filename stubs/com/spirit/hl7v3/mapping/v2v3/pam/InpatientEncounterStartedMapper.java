/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pam (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pam;

import com.spirit.hl7v3.ws.common.PRPAIN402001UV02;

/** Maps the admission of an inpatient (ADT A01, A06 to inpatient) to PRPA_IN402001UV02. */
public class InpatientEncounterStartedMapper extends EncounterMapper<PRPAIN402001UV02> {

	public InpatientEncounterStartedMapper() {
		super(PRPAIN402001UV02::new, "PRPA_IN402001UV02", "IMP", "active");
	}
}
