/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** The control act of a PIX query and its answer: the query parameters (after subjects and query acknowledgement). */
@XmlAccessorType(XmlAccessType.FIELD)
public class PixQueryControlActProcess extends ControlActProcess {

	protected PRPAMT201307UV02QueryByParameter queryByParameter;

	public PRPAMT201307UV02QueryByParameter getQueryByParameter() {
		return queryByParameter;
	}

	public void setQueryByParameter(PRPAMT201307UV02QueryByParameter queryByParameter) {
		this.queryByParameter = queryByParameter;
	}
}
