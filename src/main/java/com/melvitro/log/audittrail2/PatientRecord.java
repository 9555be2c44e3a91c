package com.melvitro.log.audittrail2;

import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.tables.General;

/**
 * Audit message of a change of a patient record (DICOM event "Patient Record"), e.g. an ITI-8 patient identity
 * feed: the sending and receiving side, the user, up to two patients and the transaction.
 */
abstract class PatientRecord extends AuditMessage2 {

	PatientRecord(String outcome, String actionCode, String sourceID, String enterpriseSiteID, CodedEntry sourceType,
			ActiveParticipant source, ActiveParticipant destination, ActiveParticipant user, ParticipantObject patient,
			ParticipantObject patient2, CodedEntry type, ParticipantObject transaction) throws AuditTrailException {
		super(outcome, actionCode, General.EVENT_PATIENT_RECORD, type, sourceID, enterpriseSiteID, sourceType);
		addParticipants(source, destination, user);
		addPatient(patient);
		addPatient(patient2);
		addTransaction(transaction, type);
	}
}
