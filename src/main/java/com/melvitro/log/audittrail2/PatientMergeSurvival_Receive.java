package com.melvitro.log.audittrail2;

import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;

/**
 * Audit of the surviving patient of a received ITI-8 merge (A40), with the merged (donor) patient.
 */
public class PatientMergeSurvival_Receive extends PatientRecord {

	public PatientMergeSurvival_Receive(String outcome, String sourceID, String enterpriseSiteID, CodedEntry sourceType,
			ActiveParticipant source, ActiveParticipant destination, ActiveParticipant user, ParticipantObject survivor,
			ParticipantObject donor, CodedEntry type, ParticipantObject transaction) throws AuditTrailException {
		super(outcome, "U", sourceID, enterpriseSiteID, sourceType, source, destination, user, survivor, donor,
				type, transaction);
	}
}
