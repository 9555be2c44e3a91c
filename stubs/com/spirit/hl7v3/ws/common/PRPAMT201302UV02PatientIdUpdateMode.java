/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlEnum;

/** How a receiver applies a patient id of a revise notification: A (add). */
@XmlEnum
public enum PRPAMT201302UV02PatientIdUpdateMode {
	A
}
