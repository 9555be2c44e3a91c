/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Acknowledgement of a query: its id, status, response code (OK, NF, AE, QE) and the result quantities. */
@XmlAccessorType(XmlAccessType.FIELD)
public class QueryAck {

	protected II queryId;
	protected CS statusCode;
	protected CS queryResponseCode;
	protected INT resultTotalQuantity;
	protected INT resultCurrentQuantity;
	protected INT resultRemainingQuantity;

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

	public CS getQueryResponseCode() {
		return queryResponseCode;
	}

	public void setQueryResponseCode(CS queryResponseCode) {
		this.queryResponseCode = queryResponseCode;
	}

	public INT getResultTotalQuantity() {
		return resultTotalQuantity;
	}

	public void setResultTotalQuantity(INT resultTotalQuantity) {
		this.resultTotalQuantity = resultTotalQuantity;
	}

	public INT getResultCurrentQuantity() {
		return resultCurrentQuantity;
	}

	public void setResultCurrentQuantity(INT resultCurrentQuantity) {
		this.resultCurrentQuantity = resultCurrentQuantity;
	}

	public INT getResultRemainingQuantity() {
		return resultRemainingQuantity;
	}

	public void setResultRemainingQuantity(INT resultRemainingQuantity) {
		this.resultRemainingQuantity = resultRemainingQuantity;
	}
}
