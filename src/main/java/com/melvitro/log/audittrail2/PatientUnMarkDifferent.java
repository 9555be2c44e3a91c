/*
 * Audits the withdrawal of a "different persons" declaration as a PatientRecord with action code
 * "U" and both patients. It then adds an UNMARK_DIFFERENT event type.
 */
package com.melvitro.log.audittrail2;

import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;

/**
 * Audit of a declaration of two patients as different persons withdrawn in the PIX Manager.
 */
public class PatientUnMarkDifferent extends PatientRecord {

	public PatientUnMarkDifferent(String outcome, String sourceID, String enterpriseSiteID, CodedEntry sourceType,
			ActiveParticipant source, ActiveParticipant destination, ActiveParticipant user, ParticipantObject first,
			ParticipantObject second, CodedEntry type, ParticipantObject transaction) throws AuditTrailException {
		super(outcome, "U", sourceID, enterpriseSiteID, sourceType, source, destination, user, first, second, type,
				transaction);
		// Added after the superclass has built the message, mirroring PatientMarkDifferent with
		// its own event code.
		addEventType(new CodedEntry("UNMARK_DIFFERENT", "PIX Manager", "Patients No Longer Declared Different"));
	}
}
