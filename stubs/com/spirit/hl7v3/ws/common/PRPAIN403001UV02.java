/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlRootElement;

/** PRPA_IN403001UV02: emergency encounter started (ITI-31 v3). */
@XmlRootElement(name = "PRPA_IN403001UV02")
public class PRPAIN403001UV02 extends EncounterMessage {
}
