/* Stand-in for the maker's com.spirit.hl7.datetime (not served): only what this project calls. */
package com.spirit.hl7.datetime;

import java.util.GregorianCalendar;

/** HL7 DT (date, YYYYMMDD) formatting, on HAPI's CommonDT. */
public class CommonDT {

	public static String toHl7DTFormat(GregorianCalendar gc) throws DataTypeException {
		try {
			return ca.uhn.hl7v2.model.primitive.CommonDT.toHl7DTFormat(gc);
		} catch (ca.uhn.hl7v2.model.DataTypeException e) {
			throw new DataTypeException(e);
		}
	}
}
