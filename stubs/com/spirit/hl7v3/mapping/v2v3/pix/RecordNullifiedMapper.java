/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pix (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pix;

import com.spirit.hl7v3.mapping.V2V3Mapper;
import com.spirit.hl7v3.ws.common.PRPAIN201303UV02;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.util.Terser;

/** Maps A patient deletion (ADT A23, A29) to PRPA_IN201303UV02 (Patient Registry Record Nullified). */
public class RecordNullifiedMapper extends V2V3Mapper<PRPAIN201303UV02> {

	@Override
	protected PRPAIN201303UV02 map(Terser t) throws HL7Exception {
		PRPAIN201303UV02 m = header(new PRPAIN201303UV02(), t, "PRPA_IN201303UV02");
		m.setControlActProcess(registration(t, "PRPA_TE201303UV02", "/.PID", "nullified"));
		return m;
	}
}
