/*
 * Audits two patients declared different persons as a PatientRecord with action code "U" and both
 * patients. It then adds a MARK_DIFFERENT event type.
 */
package com.melvitro.log.audittrail2;

import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;

/**
 * Audit of two patients declared different persons in the PIX Manager.
 */
public class PatientMarkDifferent extends PatientRecord {

	public PatientMarkDifferent(String outcome, String sourceID, String enterpriseSiteID, CodedEntry sourceType,
			ActiveParticipant source, ActiveParticipant destination, ActiveParticipant user, ParticipantObject first,
			ParticipantObject second, CodedEntry type, ParticipantObject transaction) throws AuditTrailException {
		super(outcome, "U", sourceID, enterpriseSiteID, sourceType, source, destination, user, first, second, type,
				transaction);
		// Runs after the PatientRecord constructor has added the participants, both patients and
		// the transaction.
		addEventType(new CodedEntry("MARK_DIFFERENT", "PIX Manager", "Patients Declared Different"));
	}
}
