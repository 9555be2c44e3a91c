/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pam (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pam;

import com.spirit.hl7v3.ws.common.PRPAIN402007UV02;

/** Maps the cancelled discharge of an inpatient (ADT A13) to PRPA_IN402007UV02. */
public class InpatientEncounterDischargeCancelledMapper extends EncounterMapper<PRPAIN402007UV02> {

	public InpatientEncounterDischargeCancelledMapper() {
		super(PRPAIN402007UV02::new, "PRPA_IN402007UV02", "IMP", "active");
	}
}
