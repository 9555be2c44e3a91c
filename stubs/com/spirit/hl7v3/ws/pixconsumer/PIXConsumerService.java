/* Stand-in for the maker's com.spirit.hl7v3.ws.pixconsumer (not served): only what this project calls. */
package com.spirit.hl7v3.ws.pixconsumer;

import com.spirit.hl7v3.clients.PixV3NotificationConsumer;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

/**
 * The v3 PIX Consumer service. Its ports are the project's SOAP 1.2 client (PixV3NotificationConsumer, WS-Addressing
 * always on); their address is that of the WSDL without its query (?wsdl) until the caller sets
 * BindingProvider.ENDPOINT_ADDRESS_PROPERTY.
 */
public class PIXConsumerService {

	private final URL wsdlLocation;
	private final QName serviceName;

	public PIXConsumerService(URL wsdlLocation, QName serviceName) {
		this.wsdlLocation = wsdlLocation;
		this.serviceName = serviceName;
	}

	public QName getServiceName() {
		return serviceName;
	}

	public PIXConsumerPortType getPIXConsumerPortSoap12(WebServiceFeature... features) {
		PixV3NotificationConsumer port = new PixV3NotificationConsumer();
		try {
			port.setEndpoint(new URL(wsdlLocation, wsdlLocation.getPath()));
		} catch (MalformedURLException e) {
			throw new WebServiceException("Bad WSDL location " + wsdlLocation, e);
		}
		return port;
	}
}
