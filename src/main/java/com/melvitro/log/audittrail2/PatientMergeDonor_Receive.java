package com.melvitro.log.audittrail2;

import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;

/**
 * Audit of the merged (donor) patient of a received ITI-8 merge (A40), which is deleted.
 */
public class PatientMergeDonor_Receive extends PatientRecord {

	public PatientMergeDonor_Receive(String outcome, String sourceID, String enterpriseSiteID, CodedEntry sourceType,
			ActiveParticipant source, ActiveParticipant destination, ActiveParticipant user, ParticipantObject donor,
			CodedEntry type, ParticipantObject transaction) throws AuditTrailException {
		super(outcome, "D", sourceID, enterpriseSiteID, sourceType, source, destination, user, donor, null,
				type, transaction);
	}
}
