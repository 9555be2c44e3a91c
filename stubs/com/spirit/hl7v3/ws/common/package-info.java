/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
/** HL7 v3 message classes: elements in the namespace urn:hl7-org:v3. */
@XmlSchema(namespace = "urn:hl7-org:v3", elementFormDefault = XmlNsForm.QUALIFIED)
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
