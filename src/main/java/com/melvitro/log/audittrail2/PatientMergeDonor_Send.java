/*
 * Audits the donor side of a sent merge as a PatientRecord with action code "D". The donor is the
 * only patient, and the second slot is null.
 */
package com.melvitro.log.audittrail2;

import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;

/**
 * Audit of the merged (donor) patient of an ITI-8 merge sent (A40).
 */
public class PatientMergeDonor_Send extends PatientRecord {

	public PatientMergeDonor_Send(String outcome, String sourceID, String enterpriseSiteID, CodedEntry sourceType,
			ActiveParticipant source, ActiveParticipant destination, ActiveParticipant user, ParticipantObject donor,
			CodedEntry type, ParticipantObject transaction) throws AuditTrailException {
		// "D" marks the donor record as deleted by the merge; no surviving patient is recorded in
		// this audit.
		super(outcome, "D", sourceID, enterpriseSiteID, sourceType, source, destination, user, donor, null,
				type, transaction);
	}
}
