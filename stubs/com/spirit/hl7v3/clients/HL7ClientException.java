/* Stand-in for the maker's com.spirit.hl7v3.clients (not served): only what this project calls. */
package com.spirit.hl7v3.clients;

/** A v3 web service call failed: no connection, an HTTP error, a SOAP fault or an answer that cannot be read. */
public class HL7ClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public HL7ClientException(String message) {
		super(message);
	}

	public HL7ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
