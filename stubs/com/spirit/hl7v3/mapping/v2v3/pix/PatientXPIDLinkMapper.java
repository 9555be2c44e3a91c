/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pix (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pix;

/** A move of patient identifiers (ADT A43): those of MRG-1 move to the patient of PID; as PRPA_IN201304UV02 with the v2 event as reason code (see DuplicatesResolvedMapper). */
public class PatientXPIDLinkMapper extends DuplicatesResolvedMapper {

	public PatientXPIDLinkMapper() {
		super("/.MRG", 1);
	}
}
