/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Control act of a PDQ v3 query and of its answer (which repeats the query after the found patients and the query acknowledgement). */
@XmlAccessorType(XmlAccessType.FIELD)
public class PdqControlActProcess extends ControlActProcess {

	protected PRPAMT201306UV02QueryByParameter queryByParameter;

	public PRPAMT201306UV02QueryByParameter getQueryByParameter() {
		return queryByParameter;
	}

	public void setQueryByParameter(PRPAMT201306UV02QueryByParameter queryByParameter) {
		this.queryByParameter = queryByParameter;
	}
}
