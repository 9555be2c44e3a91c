/* Stand-in for the maker's com.spirit.hl7v3.wsdl (not served): only what this project calls. */
package com.spirit.hl7v3.wsdl;

import java.net.MalformedURLException;
import java.net.URL;

/** Where the WSDLs of the v3 services are: the PIX Consumer's from system property pix.v3.consumer.wsdl. */
public class WSDLurl {

	public URL getPIXConsumerWSDL() throws MalformedURLException {
		return new URL(System.getProperty("pix.v3.consumer.wsdl", "http://localhost:8080/HL7V3/pix/SpiritPIXConsumer?wsdl"));
	}
}
