package com.melvitro.log.audittrail2;

import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;

/**
 * Audit of a patient updated from a received ITI-8 feed (A08): the patient as sent and as it was.
 */
public class PatientUpdate_Receive extends PatientRecord {

	public PatientUpdate_Receive(String outcome, String sourceID, String enterpriseSiteID, CodedEntry sourceType,
			ActiveParticipant source, ActiveParticipant destination, ActiveParticipant user, ParticipantObject patient,
			ParticipantObject previous, CodedEntry type, ParticipantObject transaction) throws AuditTrailException {
		super(outcome, "U", sourceID, enterpriseSiteID, sourceType, source, destination, user, patient, previous,
				type, transaction);
	}
}
