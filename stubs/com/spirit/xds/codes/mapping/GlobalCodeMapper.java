/* Stand-in for the maker's com.spirit.xds.codes.mapping (not served): only what this project calls. */
package com.spirit.xds.codes.mapping;

/** Gives the code mapper of this program. */
public class GlobalCodeMapper {

	public static HL7CodeMapper getCodeMapper() {
		return HL7CodeMapper.instance();
	}
}
