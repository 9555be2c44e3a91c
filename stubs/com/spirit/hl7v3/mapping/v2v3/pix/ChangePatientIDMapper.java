/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pix (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pix;

/** A change of patient identifier (ADT A47): PID-3 the new identifier, MRG-1 the old one; as PRPA_IN201304UV02 with the v2 event as reason code (see DuplicatesResolvedMapper). */
public class ChangePatientIDMapper extends DuplicatesResolvedMapper {

	public ChangePatientIDMapper() {
		super("/.MRG", 1);
	}
}
