/*
 * Holds one potential-duplicate record as a DtoBase value array: the record key, the patient's
 * key, the key of the patient it may duplicate, a target link id, the match score with its lower
 * and upper threshold, a status code and a creation time. Every accessor reads or writes one slot
 * by the index constants below, and FIELDS gives the definitions in that same order.
 */
package com.melvitro.dto.pix;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DtoBase;

import java.util.Date;

/** A patient that matched another one between the thresholds; stored in both directions. */
public class PotentialDuplicateDto extends DtoBase {

	public static final int DICT = 6;
	/**
	 * Slot positions into FIELDS, counted from 0: Pk is the first definition and CreationTime, at
	 * 8, the ninth.
	 */
	public static final int Pk = 0, PatientPK = 1, PotentialPK = 2, TargetLinkId = 3, MatchScore = 4;
	public static final int LowerThreshold = 5, UpperThreshold = 6, StatusCode = 7, CreationTime = 8;

	/**
	 * Listed in the order of the index constants, so reordering an entry here without renumbering
	 * the constants would move values into the wrong slot.
	 */
	static final DTOFieldDef[] FIELDS = DTOFieldDef.defs("DUPLICATE_", "Pk//K", "PatientPK/PATPK/K",
			"PotentialPK/POTPK/K", "TargetLinkId", "MatchScore//F", "LowerThreshold//F", "UpperThreshold//F",
			"StatusCode", "CreationTime//D");

	public PotentialDuplicateDto() {
		super(DICT, FIELDS);
	}

	public String getPk() { return get(Pk); }
	public void setPk(String v) { setDtoValueFast(Pk, v); }
	public String getPatientPK() { return get(PatientPK); }
	public void setPatientPK(String v) { setDtoValueFast(PatientPK, v); }
	public String getPotentialPK() { return get(PotentialPK); }
	public void setPotentialPK(String v) { setDtoValueFast(PotentialPK, v); }
	/**
	 * From here on only setters are shown; the remaining values are read through the base class by
	 * index.
	 */
	public void setTargetLinkId(String v) { setDtoValueFast(TargetLinkId, v); }
	public void setMatchScore(Double v) { setDtoValueFast(MatchScore, v); }
	public void setLowerThreshold(Double v) { setDtoValueFast(LowerThreshold, v); }
	public void setUpperThreshold(Double v) { setDtoValueFast(UpperThreshold, v); }
	public void setStatusCode(String v) { setDtoValueFast(StatusCode, v); }
	public void setCreationTime(Date v) { setDtoValueFast(CreationTime, v); }
}
