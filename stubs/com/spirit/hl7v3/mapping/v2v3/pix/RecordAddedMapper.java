/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pix (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pix;

import com.spirit.hl7v3.mapping.V2V3Mapper;
import com.spirit.hl7v3.ws.common.PRPAIN201301UV02;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.util.Terser;

/** Maps A patient feed (ADT A01, A04, A05, A28) to PRPA_IN201301UV02 (ITI-44 Patient Registry Record Added). */
public class RecordAddedMapper extends V2V3Mapper<PRPAIN201301UV02> {

	@Override
	protected PRPAIN201301UV02 map(Terser t) throws HL7Exception {
		PRPAIN201301UV02 m = header(new PRPAIN201301UV02(), t, "PRPA_IN201301UV02");
		m.setControlActProcess(registration(t, "PRPA_TE201301UV02", "/.PID", "active"));
		return m;
	}
}
