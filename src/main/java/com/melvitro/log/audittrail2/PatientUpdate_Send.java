/*
 * Builds the audit message for a patient update sent as an ITI-8 feed by passing the caller's
 * values to PatientRecord together with a fixed action code.
 */
package com.melvitro.log.audittrail2;

import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;

/**
 * Audit of an ITI-8 feed sent to update a patient (A08).
 */
public class PatientUpdate_Send extends PatientRecord {

	public PatientUpdate_Send(String outcome, String sourceID, String enterpriseSiteID, CodedEntry sourceType,
			ActiveParticipant source, ActiveParticipant destination, ActiveParticipant user, ParticipantObject patient,
			ParticipantObject previous, CodedEntry type, ParticipantObject transaction) throws AuditTrailException {
		// Only the action code "U" is added here; every other argument goes to PatientRecord in
		// the same order, and its AuditTrailException reaches the caller.
		super(outcome, "U", sourceID, enterpriseSiteID, sourceType, source, destination, user, patient, previous,
				type, transaction);
	}
}
