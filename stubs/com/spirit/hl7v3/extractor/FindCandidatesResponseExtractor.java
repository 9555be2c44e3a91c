/* Stand-in for the maker's com.spirit.hl7v3.extractor (not served): only what this project calls. */
package com.spirit.hl7v3.extractor;

import com.spirit.hl7v3.ws.common.MCCIMT000300UV01AttentionLine;
import com.spirit.hl7v3.ws.common.PRPAIN201306UV02;

/** Reads values out of the answer of a PDQ v3 query. */
public class FindCandidatesResponseExtractor {

	/**
	 * The continuation pointer of the answer: the value of its CONTINUATION_POINTER attention line, else the
	 * extension of the query id (which a continuation names).
	 */
	public static String extractContinuationPointer(PRPAIN201306UV02 response) {
		for (MCCIMT000300UV01AttentionLine l : response.getAttentionLine())
			if (l.getKeyWordText() != null && "CONTINUATION_POINTER".equals(l.getKeyWordText().getCode()) && l.getValue() != null)
				return l.getValue().getValue();
		if (response.getControlActProcess() == null || response.getControlActProcess().getQueryAck() == null
				|| response.getControlActProcess().getQueryAck().getQueryId() == null)
			return null;
		return response.getControlActProcess().getQueryAck().getQueryId().getExtension();
	}
}
