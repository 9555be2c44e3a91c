/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pix (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pix;

import com.spirit.hl7v3.mapping.V2V3Mapper;
import com.spirit.hl7v3.ws.common.PRPAIN201302UV02;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.util.Terser;

/** Maps A patient update (ADT A08, A31) to PRPA_IN201302UV02 (ITI-44 Patient Registry Record Revised). */
public class RecordRevisedMapper extends V2V3Mapper<PRPAIN201302UV02> {

	@Override
	protected PRPAIN201302UV02 map(Terser t) throws HL7Exception {
		PRPAIN201302UV02 m = header(new PRPAIN201302UV02(), t, "PRPA_IN201302UV02");
		m.setControlActProcess(registration(t, "PRPA_TE201302UV02", "/.PID", "active"));
		return m;
	}
}
