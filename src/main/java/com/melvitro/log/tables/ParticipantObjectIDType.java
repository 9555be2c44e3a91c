package com.melvitro.log.tables;

import com.melvitro.log.base.CodedEntry;

/**
 * ID types of participant objects (RFC 3881 ParticipantObjectIDTypeCode). The IHE transactions also serve as the
 * event type code of their audit messages.
 */
public class ParticipantObjectIDType {

	public static final CodedEntry PATIENT_NUMBER = new CodedEntry("2", "RFC-3881", "Patient Number");

	public static final CodedEntry IHE_TRANSACTION_PATIENT_IDENTITY_FEED = new CodedEntry("ITI-8", "IHE Transactions",
			"Patient Identity Feed");
	public static final CodedEntry IHE_TRANSACTION_PIXQUERY = new CodedEntry("ITI-9", "IHE Transactions", "PIX Query");
	public static final CodedEntry IHE_TRANSACTION_PDQQUERY = new CodedEntry("ITI-21", "IHE Transactions",
			"Patient Demographics Query");
}
