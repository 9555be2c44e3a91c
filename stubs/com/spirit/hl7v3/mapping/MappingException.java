/* Stand-in for the maker's com.spirit.hl7v3.mapping (not served): only what this project calls. */
package com.spirit.hl7v3.mapping;

/** A message cannot be mapped between HL7 v2 and v3. */
public class MappingException extends Exception {

	private static final long serialVersionUID = 1L;

	public MappingException(String message, Throwable cause) {
		super(message, cause);
	}
}
