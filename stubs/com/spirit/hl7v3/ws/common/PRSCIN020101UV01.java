/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlRootElement;

/** PRSC_IN020101UV01: scheduled inpatient admission cancelled (ITI-31 v3). */
@XmlRootElement(name = "PRSC_IN020101UV01")
public class PRSCIN020101UV01 extends EncounterMessage {
}
