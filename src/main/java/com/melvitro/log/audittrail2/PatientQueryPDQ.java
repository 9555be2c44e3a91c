package com.melvitro.log.audittrail2;

import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.tables.General;

/**
 * Audit of an ITI-21 patient demographics query: the query (QPD) with its message control id (MSH-10) and the
 * transaction.
 */
public class PatientQueryPDQ extends AuditMessage2 {

	public PatientQueryPDQ(String outcome, String sourceID, String enterpriseSiteID, CodedEntry sourceType,
			ActiveParticipant source, ActiveParticipant destination, ActiveParticipant user, byte[] query,
			byte[] messageControlID, CodedEntry type, ParticipantObject transaction) throws AuditTrailException {
		super(outcome, "E", General.EVENT_QUERY, type, sourceID, enterpriseSiteID, sourceType);
		addParticipants(source, destination, user);
		addQuery(query, messageControlID, type);
		addTransaction(transaction, type);
	}
}
