/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pam (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pam;

import com.spirit.hl7v3.ws.common.PRPAIN412001UV02;

/** Maps the pre-admission of an inpatient (ADT A05) to PRPA_IN412001UV02. */
public class InpatientAdmissionScheduledMapper extends EncounterMapper<PRPAIN412001UV02> {

	public InpatientAdmissionScheduledMapper() {
		super(PRPAIN412001UV02::new, "PRPA_IN412001UV02", "IMP", "active", "APT");
	}
}
