/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pam (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pam;

import com.spirit.hl7v3.ws.common.PRPAIN302012UV02;

/** Maps the cancelled transfer of a patient (ADT A12; PV1-3 the location kept) to PRPA_IN302012UV02. */
public class PatientLocationChangedCancelledMapper extends EncounterMapper<PRPAIN302012UV02> {

	public PatientLocationChangedCancelledMapper() {
		super(PRPAIN302012UV02::new, "PRPA_IN302012UV02", null, "active");
	}
}
