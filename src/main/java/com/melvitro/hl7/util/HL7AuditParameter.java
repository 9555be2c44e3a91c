/*
 * Carries the audit repository's host and port, the audit source and enterprise site ids, the four
 * sending and receiving application and facility values, and the sending user name. All of them
 * are set once in the constructor and afterwards only read, since the class has no setters.
 */
package com.melvitro.hl7.util;

/**
 * Where and as whom the v2 clients (AdtClient, PdqClient, PixClient) send the audit record of a transaction.
 */
public class HL7AuditParameter {
	private String auditRepositoryHost;
	/**
	 * The port is taken as an int with no range check, so 0 or a negative value is passed on
	 * unchanged.
	 */
	private int auditRepositoryPort;
	private String auditSourceID;
	private String auditEnterpriseSiteID;
	private String sendingApplication;
	private String sendingFacility;
	private String receivingApplication;
	private String receivingFacility;
	private String sendingUsername;

	/**
	 * Eight of the nine parameters are Strings, so the compiler cannot catch two of them given in
	 * swapped order; keep to this exact order.
	 */
	public HL7AuditParameter(String auditRepositoryHost, int auditRepositoryPort,
			String auditSourceID, String auditEnterpriseSiteID,
			String sendingApplication, String sendingFacility,
			String receivingApplication, String receivingFacility, String sendingUsername) {
		this.auditRepositoryHost = auditRepositoryHost;
		this.auditRepositoryPort = auditRepositoryPort;
		this.auditSourceID = auditSourceID;
		this.auditEnterpriseSiteID = auditEnterpriseSiteID;
		this.sendingApplication = sendingApplication;
		this.sendingFacility = sendingFacility;
		this.receivingApplication = receivingApplication;
		this.receivingFacility = receivingFacility;
		this.sendingUsername = sendingUsername;
	}

	public String getAuditRepositoryHost() {
		return auditRepositoryHost;
	}

	public int getAuditRepositoryPort() {
		return auditRepositoryPort;
	}

	public String getAuditSourceID() {
		return auditSourceID;
	}

	public String getAuditEnterpriseSiteID() {
		return auditEnterpriseSiteID;
	}

	public String getSendingApplication() {
		return sendingApplication;
	}

	public String getSendingFacility() {
		return sendingFacility;
	}

	public String getReceivingApplication() {
		return receivingApplication;
	}

	public String getReceivingFacility() {
		return receivingFacility;
	}

	public String getSendingUsername() {
		return sendingUsername;
	}
}
