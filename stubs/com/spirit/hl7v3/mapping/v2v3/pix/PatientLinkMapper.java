/* Stand-in for the maker's com.spirit.hl7v3.mapping.v2v3.pix (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.v2v3.pix;

/** A patient link (ADT A24): the patient of the second PID is linked to that of the first; as PRPA_IN201304UV02 with the v2 event as reason code (see DuplicatesResolvedMapper). */
public class PatientLinkMapper extends DuplicatesResolvedMapper {

	public PatientLinkMapper() {
		super("/PID2", 3);
	}
}
