/* Stand-in for the maker's com.spirit.xds.codes.mapping (not served): only what this project calls. */
package com.spirit.xds.codes.mapping;

/** The text a code maps to: its value, which is also what is displayed for it. */
public class CodeItem {

	private final String value;

	public CodeItem(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getDisplay() {
		return value;
	}
}
