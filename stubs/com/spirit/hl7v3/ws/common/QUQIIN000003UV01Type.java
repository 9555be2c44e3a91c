/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * QUQI_IN000003UV01: continuation of a query (statusCode waitContinuedQueryResponse, how many more answers);
 * as {@link Cancel} (QUQI_IN000003UV01_Cancel, statusCode aborted) the end of a query.
 */
@XmlRootElement(name = "QUQI_IN000003UV01")
@XmlAccessorType(XmlAccessType.FIELD)
public class QUQIIN000003UV01Type extends V3Message {

	protected List<MCCIMT000300UV01AttentionLine> attentionLine = new ArrayList<MCCIMT000300UV01AttentionLine>();
	protected ContinuationControlAct controlActProcess = new ContinuationControlAct();

	public List<MCCIMT000300UV01AttentionLine> getAttentionLine() {
		return attentionLine;
	}

	public ContinuationControlAct getControlActProcess() {
		return controlActProcess;
	}

	@XmlRootElement(name = "QUQI_IN000003UV01_Cancel")
	public static class Cancel extends QUQIIN000003UV01Type {
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ContinuationControlAct {
		@XmlAttribute
		protected String classCode = "CACT";
		@XmlAttribute
		protected String moodCode = "EVN";
		protected CE code;
		protected QueryContinuation queryContinuation = new QueryContinuation();

		public void setCode(CE code) {
			this.code = code;
		}

		public QueryContinuation getQueryContinuation() {
			return queryContinuation;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class QueryContinuation {
		protected II queryId;
		protected CS statusCode;
		protected INT continuationQuantity;

		public II getQueryId() {
			return queryId;
		}

		public void setQueryId(II queryId) {
			this.queryId = queryId;
		}

		public CS getStatusCode() {
			return statusCode;
		}

		public void setStatusCode(CS statusCode) {
			this.statusCode = statusCode;
		}

		public INT getContinuationQuantity() {
			return continuationQuantity;
		}

		public void setContinuationQuantity(INT continuationQuantity) {
			this.continuationQuantity = continuationQuantity;
		}
	}
}
