/* Stand-in for the maker's com.spirit.hl7v3.util (not served): only what this project calls. */
package com.spirit.hl7v3.util;

import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRPAIN201301UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201302UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201303UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201304UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201309UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201310UV02;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/** Marshallers of the v3 messages, e.g. to print them. */
public class MarshallerProvider {

	private static JAXBContext pixManagerContext;

	/** A marshaller (indented output) of the messages that a PIX Manager takes and gives. */
	public static synchronized Marshaller getPixManagerMarshaller() throws JAXBException {
		if (pixManagerContext == null)
			pixManagerContext = JAXBContext.newInstance(PRPAIN201301UV02.class, PRPAIN201302UV02.class, PRPAIN201303UV02.class,
					PRPAIN201304UV02.class, PRPAIN201309UV02.class, PRPAIN201310UV02.class, MCCIIN000002UV01.class);
		Marshaller m = pixManagerContext.createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		return m;
	}
}
