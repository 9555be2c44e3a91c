/* Stand-in for the maker's com.spirit.xds.codes.mapping (not served): only what this project calls. */
package com.spirit.xds.codes.mapping;

import java.util.Properties;

/** A named map of codes (code=value lines of a properties file, see HL7CodeMapper). */
public class CodeMap {

	private final Properties codes;

	public CodeMap(Properties codes) {
		this.codes = codes;
	}

	/** The item of a code, null when the map has none. */
	public CodeItem getCodeItem(String code) {
		String value = codes.getProperty(code);
		return value == null ? null : new CodeItem(value);
	}
}
