/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pam (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pam;

import com.spirit.hl7v3.ws.common.PRPAIN402006UV02;

/** Maps the cancelled admission of an inpatient (ADT A11) to PRPA_IN402006UV02. */
public class InpatientEncounterEventNullifiedMapper extends EncounterMapper<PRPAIN402006UV02> {

	public InpatientEncounterEventNullifiedMapper() {
		super(PRPAIN402006UV02::new, "PRPA_IN402006UV02", "IMP", "nullified");
	}
}
