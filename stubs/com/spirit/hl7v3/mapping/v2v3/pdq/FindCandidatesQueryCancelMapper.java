/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pdq (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pdq;

import com.spirit.hl7v3.ws.common.QUQIIN000003UV01Type;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.util.Terser;

/** Maps the cancel of a PDQ query (QCN^J01, QID-1 the query tag) to QUQI_IN000003UV01_Cancel (ITI-47, status aborted). */
public class FindCandidatesQueryCancelMapper extends QueryContinuationMapper {

	@Override
	protected QUQIIN000003UV01Type map(Terser t) throws HL7Exception {
		return map(t, new QUQIIN000003UV01Type.Cancel(), t.get("/.QID-1"), null, "aborted");
	}
}
