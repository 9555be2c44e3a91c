package com.melvitro.hl7.matching;

import com.melvitro.dto.pix.PixPatientDto;

public interface PatientMatching
  {
  /**
   * Compares two patients and returns a matching score.
   * 
   * @param pat1 patient to be compared with pat2.
   * @param pat2 patient to be compared with pat1.
   * @param details buffer for details of the comparison.
   * @throws MatchingException
   */
  public double match(PixPatientDto pat1, PixPatientDto pat2, StringBuffer details) throws MatchingException;
  }
