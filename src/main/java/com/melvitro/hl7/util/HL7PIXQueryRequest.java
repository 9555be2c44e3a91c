/*
 * Holds the inputs for a patient identifier cross-reference query. The patient is named by an id
 * plus its assigning authority as namespace, universal id and universal id type, and the message
 * is addressed by sending and receiving application and facility names. All eight are passed to
 * the constructor in that order. The domains to return, the query name triple and a timeout are
 * set afterward through setters. Every accessor only reads or writes its field, with no
 * validation, so nulls pass through unchanged.
 */
package com.melvitro.hl7.util;

import com.melvitro.dto.pix.IdentityDomainDto;

public class HL7PIXQueryRequest {
	String patientId;
	String authorityNameSpace;
	String authorityUniversalId;
	String authorityUniversalIdType;
	String sendingApplication;
	String sendingFacility;
	String receivingApplication;
	String receivingFacility;
	
	/**
	 * Kept as the array reference passed to the setter, so the caller and this request share it;
	 * null until set.
	 */
	IdentityDomainDto [] whatDomainReturned;
	
	String queryNameIdentifier;
	String queryNameText;	
	String queryNameCodeSystem;
	
	/**
	 * Holds 120000 unless setTimeout replaces it, with no lower or upper bound enforced.
	 */
	int timeout = 120000;
	
	/**
	 * Arguments are positional and share the String type, so swapping two of them compiles
	 * silently; the order is id, namespace, universal id, universal id type, then sender and
	 * receiver pairs.
	 */
	public HL7PIXQueryRequest(
			String patientId,
			String authorityNameSpace,
			String authorityUniversalId,
			String authorityUniversalIdType,
			String sendingApplication,
			String sendingFacility,
			String receivingApplication,
			String receivingFacility){
		// Nulls are stored as given; nothing here checks that an id or an authority part is
		// present.
		this.patientId = patientId;
		this.authorityNameSpace = authorityNameSpace;
		this.authorityUniversalId = authorityUniversalId;
		this.authorityUniversalIdType = authorityUniversalIdType;
		this.sendingApplication = sendingApplication;
		this.sendingFacility = sendingFacility;
		this.receivingApplication = receivingApplication;
		this.receivingFacility = receivingFacility;
	}

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public String getAuthorityNameSpace() {
		return authorityNameSpace;
	}

	public void setAuthorityNameSpace(String authorityNameSpace) {
		this.authorityNameSpace = authorityNameSpace;
	}

	public String getAuthorityUniversalId() {
		return authorityUniversalId;
	}

	public void setAuthorityUniversalId(String authorityUniversalId) {
		this.authorityUniversalId = authorityUniversalId;
	}

	public String getAuthorityUniversalIdType() {
		return authorityUniversalIdType;
	}

	public void setAuthorityUniversalIdType(String authorityUniversalIdType) {
		this.authorityUniversalIdType = authorityUniversalIdType;
	}

	public String getSendingApplication() {
		return sendingApplication;
	}

	public void setSendingApplication(String sendingApplication) {
		this.sendingApplication = sendingApplication;
	}

	public String getSendingFacility() {
		return sendingFacility;
	}

	public void setSendingFacility(String sendingFacility) {
		this.sendingFacility = sendingFacility;
	}

	public String getReceivingApplication() {
		return receivingApplication;
	}

	public void setReceivingApplication(String receivingApplication) {
		this.receivingApplication = receivingApplication;
	}

	public String getReceivingFacility() {
		return receivingFacility;
	}

	public void setReceivingFacility(String receivingFacility) {
		this.receivingFacility = receivingFacility;
	}

	public IdentityDomainDto [] getWhatDomainReturned() {
		return whatDomainReturned;
	}

	public void setWhatDomainReturned(IdentityDomainDto [] whatDomainReturned) {
		this.whatDomainReturned = whatDomainReturned;
	}

	public String getQueryNameIdentifier() {
		return queryNameIdentifier;
	}

	public void setQueryNameIdentifier(String queryNameIdentifier) {
		this.queryNameIdentifier = queryNameIdentifier;
	}

	public String getQueryNameText() {
		return queryNameText;
	}

	public void setQueryNameText(String queryNameText) {
		this.queryNameText = queryNameText;
	}

	public String getQueryNameCodeSystem() {
		return queryNameCodeSystem;
	}

	public void setQueryNameCodeSystem(String queryNameCodeSystem) {
		this.queryNameCodeSystem = queryNameCodeSystem;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
