/* Stand-in for the maker's com.spirit.hl7v3.util (not served): only what this project calls. */
package com.spirit.hl7v3.util;

import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRPAIN201301UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201302UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201303UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201304UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201305UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201306UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201309UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201310UV02;
import com.spirit.hl7v3.ws.common.PRPAIN302011UV02;
import com.spirit.hl7v3.ws.common.PRPAIN302012UV02;
import com.spirit.hl7v3.ws.common.PRPAIN401001UV02;
import com.spirit.hl7v3.ws.common.PRPAIN401003UV02;
import com.spirit.hl7v3.ws.common.PRPAIN401006UV02;
import com.spirit.hl7v3.ws.common.PRPAIN402001UV02;
import com.spirit.hl7v3.ws.common.PRPAIN402003UV02;
import com.spirit.hl7v3.ws.common.PRPAIN402006UV02;
import com.spirit.hl7v3.ws.common.PRPAIN402007UV02;
import com.spirit.hl7v3.ws.common.PRPAIN403001UV02;
import com.spirit.hl7v3.ws.common.PRPAIN403003UV02;
import com.spirit.hl7v3.ws.common.PRPAIN403006UV02;
import com.spirit.hl7v3.ws.common.PRPAIN412001UV02;
import com.spirit.hl7v3.ws.common.PRSCIN020101UV01;
import com.spirit.hl7v3.ws.common.QUQIIN000003UV01Type;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/** Marshallers and unmarshallers of the v3 messages, e.g. to print them or to read them out of a SOAP body. */
public class MarshallerProvider {

	private static JAXBContext context;

	private static synchronized JAXBContext context() throws JAXBException {
		if (context == null)
			context = JAXBContext.newInstance(MCCIIN000002UV01.class, PRPAIN201301UV02.class, PRPAIN201302UV02.class,
					PRPAIN201303UV02.class, PRPAIN201304UV02.class, PRPAIN201305UV02.class, PRPAIN201306UV02.class,
					PRPAIN201309UV02.class, PRPAIN201310UV02.class, QUQIIN000003UV01Type.class, QUQIIN000003UV01Type.Cancel.class,
					PRPAIN302011UV02.class, PRPAIN302012UV02.class, PRPAIN401001UV02.class, PRPAIN401003UV02.class,
					PRPAIN401006UV02.class, PRPAIN402001UV02.class, PRPAIN402003UV02.class, PRPAIN402006UV02.class,
					PRPAIN402007UV02.class, PRPAIN403001UV02.class, PRPAIN403003UV02.class, PRPAIN403006UV02.class,
					PRPAIN412001UV02.class, PRSCIN020101UV01.class);
		return context;
	}

	/** A marshaller (indented output) of every v3 message, those that a PIX Manager takes and gives among them. */
	public static Marshaller getPixManagerMarshaller() throws JAXBException {
		Marshaller m = context().createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		return m;
	}

	/** An unmarshaller of every v3 message: the root element names the message class. */
	public static Unmarshaller getUnmarshaller() throws JAXBException {
		return context().createUnmarshaller();
	}
}
