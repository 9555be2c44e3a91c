/*
 * Holds the outcome of a patient demographics query: the matched patients, paging counters and two
 * error states. Callers fill it through setters and read it back, and the has... methods derive
 * the error flags from the stored fields.
 */
package com.melvitro.hl7.applications.pdq;

import com.melvitro.dto.pix.PixPatientDto;

import java.util.ArrayList;

import java.util.Base64;

public class PDQQueryResult {

	
	/**
	 * Starts empty; addPatient appends to whichever list is held here, including one passed to
	 * setPatients.
	 */
	private ArrayList<PixPatientDto> patients = new ArrayList<PixPatientDto>();
	private int[] domainsNotRecognized;
	
	/**
	 * Each counter keeps -1 until its setter runs, so an unset counter can be told apart from a
	 * real zero.
	 */
	private int continuation = -1;
	private int quantity = -1;
	
	private int hits = -1;
	private int payload = -1;
	private int remaining = -1;
	
	private boolean moreResults;
	
	private String genericError;
	
	
	public int[] getDomainsNotRecognized() {
		return domainsNotRecognized;
	}
	public void setDomainsNotRecognized(int[] domainsNotRecognized) {
		this.domainsNotRecognized = domainsNotRecognized;
	}
	/**
	 * False for both null and an empty array; true only when at least one entry is present.
	 */
	public boolean hasDomainNotRecognizedError() {
		return getDomainsNotRecognized() != null && getDomainsNotRecognized().length > 0;
	}
	public int getContinuation() {
		return continuation;
	}
	/**
	 * Encodes the decimal text of continuation, so 42 becomes "42" and then "NDI=", while the
	 * unset -1 gives "LTE=".
	 */
	public String getContinuationBase64() {
		String contString = String.valueOf(continuation);
		
		return Base64.getEncoder().encodeToString(contString.getBytes());
	}
	
	
	/**
	 * Returns the held list itself, not a copy, so changes made through it show in this result.
	 */
	public ArrayList getPatients() {
		return patients;
	}
	public int getQuantity() {
		return quantity;
	}
	public void setContinuation(int continuation) {
		this.continuation = continuation;
	}
	public void addPatient(PixPatientDto patient) {
		patients.add(patient);
	}
	public void setPatients(ArrayList<PixPatientDto> patients) {
		this.patients = patients;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public boolean isMoreResults() {
		return moreResults;
	}
	public void setMoreResults(boolean moreResults) {
		this.moreResults = moreResults;
	}
	public String getGenericError() {
		return genericError;
	}
	public void setGenericError(String genericError) {
		this.genericError = genericError;
	}
	
	/**
	 * Any non-null message counts, even an empty string.
	 */
	public boolean hasGenericError() {
		return genericError != null;
	}
	
	public int getHits() {
		return hits;
	}
	public void setHits(int hits) {
		this.hits = hits;
	}
	public int getPayload() {
		return payload;
	}
	public void setPayload(int payload) {
		this.payload = payload;
	}
	public int getRemaining() {
		return remaining;
	}
	public void setRemaining(int remaining) {
		this.remaining = remaining;
	}
	
	
}
