/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pam (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pam;

import com.spirit.hl7v3.ws.common.PRSCIN020101UV01;

/** Maps the cancelled pre-admission of an inpatient (ADT A38) to PRSC_IN020101UV01. */
public class ScheduledInpatientAdmissionCancelledMapper extends EncounterMapper<PRSCIN020101UV01> {

	public ScheduledInpatientAdmissionCancelledMapper() {
		super(PRSCIN020101UV01::new, "PRSC_IN020101UV01", "IMP", "cancelled", "APT");
	}
}
