package com.melvitro.log.audittrail2;

import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.tables.General;

/**
 * Audit of an application (an HL7 server) started (DICOM "Application Activity", "Application Start"): the
 * application, who launched it and, when given, the transaction of the given type.
 */
public class ApplicationStart extends AuditMessage2 {

	public ApplicationStart(String outcome, String sourceID, String enterpriseSiteID, CodedEntry sourceType,
			ActiveParticipant application, ActiveParticipant launcher, CodedEntry type, ParticipantObject transaction)
			throws AuditTrailException {
		super(outcome, "E", General.EVENT_APPLICATION_ACTIVITY, General.TYPE_APPLICATION_START, sourceID,
				enterpriseSiteID, sourceType);
		addEventType(type);
		addParticipant(application, false, General.ROLE_APPLICATION);
		addParticipant(launcher, true, General.ROLE_APPLICATION_LAUNCHER);
		addTransaction(transaction, type);
	}
}
