/* Stand-in for the maker's com.spirit.service (not served): only what this project calls. */
package com.spirit.service.control.hl7;

import com.spirit.service.exception.StartAnalyzeException;
import com.spirit.service.exception.StartServiceException;
import com.spirit.service.exception.StopAnalyzeException;
import com.spirit.service.exception.StopServiceException;

import org.w3c.dom.Element;

/** A service that a service control starts and stops per HL7 device; getProzessXML describes its devices. */
public abstract class HL7Service {

	public abstract Element getProzessXML() throws Exception;

	public abstract Element start(String device) throws StartServiceException;

	public abstract Element stop(String device) throws StopServiceException;

	public abstract Element startAnalyzeMode(String device) throws StartAnalyzeException;

	public abstract Element stopAnalyzeMode(String device) throws StopAnalyzeException;
}
