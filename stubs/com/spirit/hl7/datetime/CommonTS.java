/* Stand-in for the maker's com.spirit.hl7.datetime (not served): only what this project calls. */
package com.spirit.hl7.datetime;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * An HL7 TS value (YYYY[MM[DD[HHMM[SS[.S[S[S[S]]]]]]]][+/-ZZZZ]), validated and parsed with HAPI's CommonTS.
 */
public class CommonTS {

	private String value;

	public CommonTS() {
	}

	public CommonTS(String value) throws DataTypeException {
		this(value, false);
	}

	/** With addOffset, a value without time zone gets the offset of the local time zone at that time. */
	public CommonTS(String value, boolean addOffset) throws DataTypeException {
		Date d = parse(value).getValueAsDate();
		this.value = addOffset && offsetAt(value) < 0 ? value + offset(d) : value;
		parse(this.value);
	}

	public String getValue() {
		return value;
	}

	/** The value without its time zone offset. */
	public String getDateTimeValueNoOffset() {
		int i = value == null ? -1 : offsetAt(value);
		return i < 0 ? value : value.substring(0, i);
	}

	/** Sets the value to the minute of the given time: YYYYMMDDHHMM. */
	public void setDateMinutePrecision(GregorianCalendar gc) throws DataTypeException {
		value = String.format("%1$tY%1$tm%1$td%1$tH%1$tM", gc);
	}

	/** The full HL7 TS of the given time, with milliseconds and offset. */
	public static String toHl7TSFormat(GregorianCalendar gc) throws DataTypeException {
		try {
			return ca.uhn.hl7v2.model.primitive.CommonTS.toHl7TSFormat(gc);
		} catch (ca.uhn.hl7v2.model.DataTypeException e) {
			throw new DataTypeException(e);
		}
	}

	/** The time of an HL7 TS; without offset it is read in the local time zone. */
	public static Date fromHl7TSFormat(String ts) throws DataTypeException {
		return parse(ts).getValueAsDate();
	}

	private static ca.uhn.hl7v2.model.primitive.CommonTS parse(String ts) throws DataTypeException {
		try {
			return new ca.uhn.hl7v2.model.primitive.CommonTS(ts);
		} catch (ca.uhn.hl7v2.model.DataTypeException e) {
			throw new DataTypeException(e);
		}
	}

	private static int offsetAt(String ts) {
		return Math.max(ts.indexOf('+'), ts.indexOf('-'));
	}

	private static String offset(Date d) {
		int min = TimeZone.getDefault().getOffset(d.getTime()) / 60000;
		return String.format("%c%02d%02d", min < 0 ? '-' : '+', Math.abs(min) / 60, Math.abs(min) % 60);
	}
}
