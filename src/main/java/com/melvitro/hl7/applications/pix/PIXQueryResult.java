/*
 * Carries the outcome of a PIX query: the matched patient and its identifiers, or an error code
 * with a message and the requested domains that were not recognized. Callers fill it through the
 * setters, then check hasError and hasDomainNotRecognizedError before reading the patient or IDs.
 */
package com.melvitro.hl7.applications.pix;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.util.PatientID;

public class PIXQueryResult {
    public static final int UNKNOWN_ERROR = 0;
    public static final int PAT_ID_NOT_RECOGNIZED = 1;
    public static final int IDENTIFICATION_DOMAIN_NOT_RECOGNIZED = 2;
    public static final int REQUESTED_DOMAINS_NOT_RECOGNIZED = 3;
    private PixPatientDto patient = null;
    private PatientID[] ids = null;
    /**
     * -1 means no error; hasError treats every value of zero or above as an error, so
     * UNKNOWN_ERROR (0) still counts.
     */
    private int error = -1;
    private String errorMessage = null;
    private Integer[] domainsNotRecognized;

    public Integer[] getDomainsNotRecognized() {
        return domainsNotRecognized;
    }

    public void setDomainsNotRecognized(Integer[] domainsNotRecognized) {
        this.domainsNotRecognized = domainsNotRecognized;
    }

    /**
     * True only for a non-null, non-empty array; an empty array is treated the same as no domain
     * error.
     */
    public boolean hasDomainNotRecognizedError() {
        return getDomainsNotRecognized() != null && getDomainsNotRecognized().length > 0;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public boolean hasError() {
        return error >= 0;
    }

    public PatientID[] getIDs() {
        return ids;
    }

    public void setIDs(PatientID[] idsp) {
        ids = idsp;
    }

    public PixPatientDto getPatient() {
        return patient;
    }

    public void setPatient(PixPatientDto patient) {
        this.patient = patient;
    }
}
