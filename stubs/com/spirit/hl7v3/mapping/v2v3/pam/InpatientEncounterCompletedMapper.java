/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pam (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pam;

import com.spirit.hl7v3.ws.common.PRPAIN402003UV02;

/** Maps the discharge of an inpatient (ADT A03, A07 from inpatient) to PRPA_IN402003UV02. */
public class InpatientEncounterCompletedMapper extends EncounterMapper<PRPAIN402003UV02> {

	public InpatientEncounterCompletedMapper() {
		super(PRPAIN402003UV02::new, "PRPA_IN402003UV02", "IMP", "completed");
	}
}
