package com.melvitro.hl7.matching;

/**
 * Status codes used by patient matching.
 *  
 */
public class MatchingStatusCodes
  {
  /**
   * Status code NEW.
   */
  public static final String NEW = "NEW";

  /**
   * Status code ACTIVE.
   */
  public static final String ACTIVE = "ACTIVE";

  }
