/*
 * Constant codes that the audit messages place in their event, outcome and participant elements.
 */
package com.melvitro.log.tables;

import com.melvitro.log.base.CodedEntry;

/**
 * Codes of audit messages (RFC 3881 / DICOM PS3.15 A.5): event outcomes, event IDs and participant roles.
 */
public class General {

	/**
	 * getCode gives the string the AuditMessage2 constructor takes as its outcome; for example,
	 * MAJORFAILURE yields "12".
	 */
	public enum EventOutcomeIndicator {
		SUCCESS("0"), SERIOUSFAILURE("8"), MAJORFAILURE("12");

		private String code;

		EventOutcomeIndicator(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	/**
	 * The event IDs fill EventID under EventIdentification, while TYPE_APPLICATION_START is an
	 * event type code added through addEventType.
	 */
	public static final CodedEntry EVENT_APPLICATION_ACTIVITY = new CodedEntry("110100", "DCM", "Application Activity");
	public static final CodedEntry EVENT_PATIENT_RECORD = new CodedEntry("110110", "DCM", "Patient Record");
	public static final CodedEntry EVENT_QUERY = new CodedEntry("110112", "DCM", "Query");
	public static final CodedEntry TYPE_APPLICATION_START = new CodedEntry("110120", "DCM", "Application Start");

	/**
	 * Role codes become RoleIDCode of an ActiveParticipant; addParticipants uses ROLE_SOURCE and
	 * ROLE_DESTINATION.
	 */
	public static final CodedEntry ROLE_APPLICATION = new CodedEntry("110150", "DCM", "Application");
	public static final CodedEntry ROLE_APPLICATION_LAUNCHER = new CodedEntry("110151", "DCM", "Application Launcher");
	public static final CodedEntry ROLE_DESTINATION = new CodedEntry("110152", "DCM", "Destination");
	public static final CodedEntry ROLE_SOURCE = new CodedEntry("110153", "DCM", "Source");
}
