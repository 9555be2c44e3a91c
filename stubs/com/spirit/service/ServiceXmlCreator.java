/* Stand-in for the maker's com.spirit.service (not served): only what this project calls. */
package com.spirit.service;

import com.spirit.service.control.hl7.HL7DeviceServiceNode;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Builds the XML description of a service: <service><hl7device name= class= logLevel=/>...</service>. */
public class ServiceXmlCreator {

	private final Document doc;
	private final Element root;

	public ServiceXmlCreator() throws ParserConfigurationException {
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		root = doc.createElement("service");
		doc.appendChild(root);
	}

	public void addDevice(HL7DeviceServiceNode node) {
		for (String[] d : node.getHL7Devices()) {
			Element e = doc.createElement("hl7device");
			e.setAttribute("name", d[0]);
			e.setAttribute("class", d[1]);
			e.setAttribute("logLevel", d[2]);
			root.appendChild(e);
		}
	}

	public Element getXML() {
		return root;
	}
}
