/* Stand-in for the maker's com.spirit.hl7v3.ws.pixconsumer (not served): only what this project calls. */
package com.spirit.hl7v3.ws.pixconsumer;

import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRPAIN201302UV02;

import javax.xml.bind.annotation.XmlRegistry;

/** The messages of the PIX Consumer port, for JAXBContext.newInstance("com.spirit.hl7v3.ws.pixconsumer"). */
@XmlRegistry
public class ObjectFactory {

	public PRPAIN201302UV02 createPRPAIN201302UV02() {
		return new PRPAIN201302UV02();
	}

	public MCCIIN000002UV01 createMCCIIN000002UV01() {
		return new MCCIIN000002UV01();
	}
}
