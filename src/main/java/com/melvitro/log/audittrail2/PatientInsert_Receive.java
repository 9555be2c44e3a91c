/*
 * Records the receipt of a patient-creating feed as a PatientRecord audit with action code "C". It
 * holds one patient and leaves the second patient slot empty.
 */
package com.melvitro.log.audittrail2;

import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;

/**
 * Audit of a patient created from a received ITI-8 feed (A01, A04, A05).
 */
public class PatientInsert_Receive extends PatientRecord {

	public PatientInsert_Receive(String outcome, String sourceID, String enterpriseSiteID, CodedEntry sourceType,
			ActiveParticipant source, ActiveParticipant destination, ActiveParticipant user, ParticipantObject patient,
			CodedEntry type, ParticipantObject transaction) throws AuditTrailException {
		// Only one patient exists on creation, so null is passed in place of a second patient.
		super(outcome, "C", sourceID, enterpriseSiteID, sourceType, source, destination, user, patient, null,
				type, transaction);
	}
}
