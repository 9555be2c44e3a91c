/* Stand-in for the maker's com.spirit.hl7.datetime (not served): only what this project calls. */
package com.spirit.hl7.datetime;

/** A value that is not a valid HL7 date (DT) or time stamp (TS). */
public class DataTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataTypeException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
