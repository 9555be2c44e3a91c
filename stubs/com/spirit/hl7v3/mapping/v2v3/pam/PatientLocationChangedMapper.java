/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pam (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pam;

import com.spirit.hl7v3.ws.common.PRPAIN302011UV02;

/** Maps the transfer of a patient (ADT A02; PV1-3 the new location) to PRPA_IN302011UV02. */
public class PatientLocationChangedMapper extends EncounterMapper<PRPAIN302011UV02> {

	public PatientLocationChangedMapper() {
		super(PRPAIN302011UV02::new, "PRPA_IN302011UV02", null, "active");
	}
}
