package com.melvitro.log.audittrail2;

import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.tables.General;

/**
 * Audit of an ITI-9 PIX query: the query (QPD) with its message control id (MSH-10), the patient asked for and
 * the transaction.
 */
public class PatientQueryPIX extends AuditMessage2 {

	public PatientQueryPIX(String outcome, String sourceID, String enterpriseSiteID, CodedEntry sourceType,
			ActiveParticipant source, ActiveParticipant destination, ActiveParticipant user, byte[] query,
			byte[] messageControlID, ParticipantObject patient, CodedEntry type, ParticipantObject transaction)
			throws AuditTrailException {
		super(outcome, "E", General.EVENT_QUERY, type, sourceID, enterpriseSiteID, sourceType);
		addParticipants(source, destination, user);
		addPatient(patient);
		addQuery(query, messageControlID, type);
		addTransaction(transaction, type);
	}
}
