package com.melvitro.hl7.util;

/**
 * One demographic field of a PDQ query (QPD-3): the field path, e.g. "@PID.5.1.1", and its value.
 */
public class DemogField {

	private String field;
	private String value;

	public DemogField(String field, String value) {
		this.field = field;
		this.value = value;
	}

	public String getField() {
		return field;
	}

	public String getValue() {
		return value;
	}

	public String print() {
		// Gives field=value, e.g. "@PID.5.1.1=Muster"; a null field or value prints as "null".
		return field + "=" + value;
	}
}
