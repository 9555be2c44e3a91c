/*
 * Builds the same audit as the receiving variant: action code "C", a single patient and no second
 * one. Only the class itself tells sent from received.
 */
package com.melvitro.log.audittrail2;

import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;

/**
 * Audit of an ITI-8 feed sent to create a patient.
 */
public class PatientInsert_Send extends PatientRecord {

	public PatientInsert_Send(String outcome, String sourceID, String enterpriseSiteID, CodedEntry sourceType,
			ActiveParticipant source, ActiveParticipant destination, ActiveParticipant user, ParticipantObject patient,
			CodedEntry type, ParticipantObject transaction) throws AuditTrailException {
		super(outcome, "C", sourceID, enterpriseSiteID, sourceType, source, destination, user, patient, null,
				type, transaction);
	}
}
