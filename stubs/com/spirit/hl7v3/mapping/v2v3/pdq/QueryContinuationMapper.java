/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pdq (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pdq;

import com.spirit.hl7v3.mapping.V2V3Mapper;
import com.spirit.hl7v3.ws.common.CE;
import com.spirit.hl7v3.ws.common.CS;
import com.spirit.hl7v3.ws.common.INT;
import com.spirit.hl7v3.ws.common.QUQIIN000003UV01Type;
import com.spirit.hl7v3.ws.common.QUQIIN000003UV01Type.QueryContinuation;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.util.Terser;

/**
 * Maps the continuation of a PDQ query (QBP^Q22 with DSC-1, ITI-21) to QUQI_IN000003UV01 (ITI-47): the query id
 * from QPD-2 (as the query mapped by FindCandidatesQueryMapper), RCP-2 how many answers more.
 */
public class QueryContinuationMapper extends V2V3Mapper<QUQIIN000003UV01Type> {

	@Override
	protected QUQIIN000003UV01Type map(Terser t) throws HL7Exception {
		return map(t, new QUQIIN000003UV01Type(), t.get("/.QPD-2"), t.get("/.RCP-2-1"), "waitContinuedQueryResponse");
	}

	protected QUQIIN000003UV01Type map(Terser t, QUQIIN000003UV01Type m, String queryTag, String quantity, String status) throws HL7Exception {
		header(m, t, "QUQI_IN000003UV01");
		m.getControlActProcess().setCode(new CE("QUQI_TE000003UV01", INTERACTION_ROOT));
		QueryContinuation q = m.getControlActProcess().getQueryContinuation();
		q.setQueryId(ii(setting("defaultRoot", m.getSender().getDevice().getId().getRoot()), queryTag));
		q.setStatusCode(new CS(status));
		if (quantity != null)
			q.setContinuationQuantity(new INT(Integer.valueOf(quantity.trim())));
		return m;
	}
}
