/*
 * Holds the inputs for a patient demographics query: the sample patient to search with and the
 * sending and receiving application and facility names, all given to the constructor. Further
 * settings are set later through setters: the domains to return, a result limit, an algorithm
 * string, the query name identifier, text and code system, and a timeout. Each getter and setter
 * only reads or writes one field, with no checks or copying.
 */
package com.melvitro.hl7.util;

import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixPatientDto;

public class HL7PDQQueryRequest {
	PixPatientDto searchPatient;
	String sendingApplication;
	String sendingFacility;
	String receivingApplication;
	String receivingFacility;
	
	/**
	 * Stored by reference, so later changes the caller makes to the array are seen through this
	 * request.
	 */
	IdentityDomainDto [] whatDomainReturned;
	/**
	 * Stays -1 unless setMaxResults replaces it.
	 */
	int maxResults = -1;
	String PDQAlgorithm;
	
	String queryNameIdentifier;
	String queryNameText;	
	String queryNameCodeSystem;
	
	/**
	 * Holds 120000 unless setTimeout replaces it; any int is accepted with no range check.
	 */
	int timeout = 120000;
	
	/**
	 * Sets only the five addressing fields; the domains, algorithm and query name fields stay null
	 * until their setters are called.
	 */
	public HL7PDQQueryRequest(
			PixPatientDto searchPatient,
			String sendingApplication,
			String sendingFacility,
			String receivingApplication,
			String receivingFacility){
		this.searchPatient = searchPatient;
		this.sendingApplication = sendingApplication;
		this.sendingFacility = sendingFacility;
		this.receivingApplication = receivingApplication;
		this.receivingFacility = receivingFacility;
	}

	public PixPatientDto getSearchPatient() {
		return searchPatient;
	}

	public void setSearchPatient(PixPatientDto searchPatient) {
		this.searchPatient = searchPatient;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public String getPDQAlgorithm() {
		return PDQAlgorithm;
	}

	/**
	 * The field name differs from the parameter name, so the assignment needs no this qualifier.
	 */
	public void setPDQAlgorithm(String algorithm) {
		PDQAlgorithm = algorithm;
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
