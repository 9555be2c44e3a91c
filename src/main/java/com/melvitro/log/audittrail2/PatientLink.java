/*
 * Builds a patient-link audit directly on AuditMessage2 with action code "U" and the
 * patient-record event. It adds a LINK event type, the participants, the patient and then the
 * matching patient, whose element receives the score and both thresholds as details before the
 * transaction is added.
 */
package com.melvitro.log.audittrail2;

import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.tables.General;

import java.nio.charset.StandardCharsets;

import org.jdom.Element;

/**
 * Audit of a patient linked to a matching patient (the same person) in the PIX Manager, with the matching score
 * and the thresholds it was compared with.
 */
public class PatientLink extends AuditMessage2 {

	public PatientLink(String outcome, String sourceID, String enterpriseSiteID, CodedEntry sourceType,
			ActiveParticipant source, ActiveParticipant destination, ActiveParticipant user, ParticipantObject patient,
			ParticipantObject matching, String score, String identityThreshold, String similarThreshold,
			CodedEntry type, ParticipantObject transaction) throws AuditTrailException {
		super(outcome, "U", General.EVENT_PATIENT_RECORD, type, sourceID, enterpriseSiteID, sourceType);
		// Added on top of the event type passed to the superclass, so both types appear.
		addEventType(new CodedEntry("LINK", "PIX Manager", "Patient Link"));
		addParticipants(source, destination, user);
		addPatient(patient);
		// The returned element is kept because the details must hang on the matching patient's
		// object, not on the first patient.
		Element e = addPatient(matching);
		// When addPatient returns no element, none of the three details is written.
		if (e != null) {
			detail(e, "MatchingScore", score);
			detail(e, "IdentityThreshold", identityThreshold);
			detail(e, "SimilarThreshold", similarThreshold);
		}
		addTransaction(transaction, type);
	}

	/**
	 * A null value is skipped; any other value is stored as its UTF-8 bytes, so a score of "0.93"
	 * becomes 4 bytes.
	 */
	private static void detail(Element object, String type, String value) {
		if (value != null)
			addDetail(object, type, value.getBytes(StandardCharsets.UTF_8));
	}
}
