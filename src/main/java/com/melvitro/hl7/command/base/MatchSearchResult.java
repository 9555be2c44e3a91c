/*
 * Mutable result holder for a patient match search. It records whether a match was found, the
 * matching patient record with its identifier and score, a vector of similar candidates as Pair
 * entries, and timing and iteration figures. Callers fill it in through setters, which do no
 * validation, and readers get whatever value was set last. A new instance starts as not found,
 * with zero counters and distance, a null patient, identifier and score, and an empty similar
 * vector.
 */
package com.melvitro.hl7.command.base;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.util.PatientID;

import java.util.Vector;

public class MatchSearchResult {
    
    
    public double getTotalDistance()
    {
        return totalDistance;
    }
    public void setTotalDistance(double totalDistance)
    {
        this.totalDistance = totalDistance;
    }
    public long getExecuteQueryMillis()
    {
        return executeQueryMillis;
    }
    public void setExecuteQueryMillis(long executeQueryMillis)
    {
        this.executeQueryMillis = executeQueryMillis;
    }
    public long getFetchMillis()
    {
        return fetchMillis;
    }
    public void setFetchMillis(long fetchMillis)
    {
        this.fetchMillis = fetchMillis;
    }
    private boolean found = false;
    private int nrIterations = 0;
    private long executeQueryMillis = 0;
    private long fetchMillis = 0;
    private long matchMillis = 0;
    private double totalDistance = 0.0;
    private PixPatientDto matchingPatient = null;
    private PatientID matchingPatientID = null;
    /**
     * Boxed Double, so null can mean no score was set, which is distinct from a score of 0.0.
     */
    private Double matchingPatientScore = null;
    /**
     * Starts as an empty vector rather than null, so it can be iterated without a null check
     * unless setSimilarVector is later given null.
     */
    private Vector<Pair> similarVector = new Vector<Pair>();
    
    public boolean isFound() {
        return found;
    }
    public void setFound(boolean found) {
        this.found = found;
    }
    public PixPatientDto getMatchingPatient() {
        return matchingPatient;
    }
    public void setMatchingPatient(PixPatientDto matchingPatient) {
        this.matchingPatient = matchingPatient;
    }
    public PatientID getMatchingPatientID() {
        return matchingPatientID;
    }
    public void setMatchingPatientID(PatientID matchingPatientID) {
        this.matchingPatientID = matchingPatientID;
    }
    public long getMatchMillis() {
        return matchMillis;
    }
    public void setMatchMillis(long matchMillis) {
        this.matchMillis = matchMillis;
    }
    public int getNrIterations() {
        return nrIterations;
    }
    public void setNrIterations(int nrIterations) {
        this.nrIterations = nrIterations;
    }
    public Vector<Pair> getSimilarVector() {
        // Returns the field itself rather than a copy, so a caller that adds to it changes this
        // result directly.
        return similarVector;
    }
    public void setSimilarVector(Vector<Pair> similarVector) {
        this.similarVector = similarVector;
    }
    public Double getMatchingPatientScore() {
        return matchingPatientScore;
    }
    public void setMatchingPatientScore(Double matchingPatientScore) {
        this.matchingPatientScore = matchingPatientScore;
    }
}
