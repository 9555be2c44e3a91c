/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlRootElement;

/** PRPA_IN302011UV02: patient location changed (ITI-31 v3). */
@XmlRootElement(name = "PRPA_IN302011UV02")
public class PRPAIN302011UV02 extends EncounterMessage {
}
