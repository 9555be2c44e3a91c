/*
 * Carries the result of matching one patient. It holds the matched PixPatientDto and its main ID,
 * the link ID before and after matching with its domain and a changed flag, and the match score.
 * It also holds any similar patients with their scores and the two thresholds in use. Fields are
 * set only in the constructor and exposed through getters.
 */
package com.melvitro.hl7.matching;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.util.PatientID;

/**
 * Represents the status of a matching operation at patient level.
 * 
 *  
 */
public class MatchingPatients
  {
  /**
   * No argument is checked or copied. The arrays are kept by reference, so a caller that later
   * changes similars or scores changes what getSimilars and getScores return.
   */
  public MatchingPatients(PixPatientDto matching, PatientID matchingMainID, String linkIDBeforeMatching,
    String linkIDAfterMatching, String linkIDDomain, boolean linkGroupChanged, double matchingScore,
    PixPatientDto[] similars, Double[] scores, double identityThreshold, double similarThreshold)
    {
    this.matching = matching;
    this.matchingMainID = matchingMainID;
    this.linkIDBeforeMatching = linkIDBeforeMatching;
    this.linkIDAfterMatching = linkIDAfterMatching;
    this.linkIDDomain = linkIDDomain;
    this.linkGroupChanged = linkGroupChanged;
    this.matchingScore = matchingScore;
    this.similars = similars;
    this.scores = scores;
    this.identityThreshold = identityThreshold;
    this.similarThreshold = similarThreshold;
    }

  /**
   * These defaults are always overwritten by the single constructor.
   */
  private PixPatientDto matching = null;

  private PatientID matchingMainID = null;

  private String linkIDBeforeMatching = null;

  private String linkIDAfterMatching = null;

  private String linkIDDomain = null;

  private boolean linkGroupChanged = false;

  private double matchingScore = -1d;

  private PixPatientDto[] similars = null;

  /**
   * These are boxed Doubles, unlike the primitive matchingScore, so entries may be null and need a
   * check before unboxing.
   */
  private Double[] scores = null;

  /**
   * The thresholds are only stored here; nothing in this class compares a score against them.
   */
  private double identityThreshold = -1d;

  private double similarThreshold = -1d;

  public PixPatientDto getMatching()
    {
    return matching;
    }

  public PatientID getMatchingMainID()
    {
    return matchingMainID;
    }

  public String getLinkIDBeforeMatching()
    {
    return linkIDBeforeMatching;
    }

  public String getLinkIDAfterMatching()
    {
    return linkIDAfterMatching;
    }

  public String getLinkIDDomain()
    {
    return linkIDDomain;
    }

  public boolean isLinkGroupChanged()
    {
    return linkGroupChanged;
    }

  public double getMatchingScore()
    {
    return matchingScore;
    }

  public PixPatientDto[] getSimilars()
    {
    return similars;
    }

  public Double[] getScores()
    {
    return scores;
    }

  public double getIdentityThreshold()
    {
    return identityThreshold;
    }

  public double getSimilarThreshold()
    {
    return similarThreshold;
    }
  }
