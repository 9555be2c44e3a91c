/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pix (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pix;

/** A patient unlink (ADT A37): the patients of the two PID segments are no longer linked; as PRPA_IN201304UV02 with the v2 event as reason code (see DuplicatesResolvedMapper). */
public class PatientUnlinkMapper extends DuplicatesResolvedMapper {

	public PatientUnlinkMapper() {
		super("/PID2", 3);
	}
}
