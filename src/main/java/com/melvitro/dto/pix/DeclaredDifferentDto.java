/*
 * Describes one declared-different pair to DtoBase under DICT 5, holding its own key and the keys
 * of the two patients. String accessors read and write all three fields.
 */
package com.melvitro.dto.pix;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DtoBase;

/** A pair of two patients declared different persons; stored in both directions. */
public class DeclaredDifferentDto extends DtoBase {

	public static final int DICT = 5;
	public static final int Pk = 0, FirstPatientPK = 1, SecondPatientPK = 2;

	/**
	 * Both patient keys are K-typed, with short second parts FIRSTPK and SECONDPK.
	 * PixPatientDtoHandle joins on FirstPatientPK only.
	 */
	static final DTOFieldDef[] FIELDS = DTOFieldDef.defs("DIFF_", "Pk//K", "FirstPatientPK/FIRSTPK/K",
			"SecondPatientPK/SECONDPK/K");

	public DeclaredDifferentDto() {
		super(DICT, FIELDS);
	}

	public String getPk() { return get(Pk); }
	public void setPk(String v) { setDtoValueFast(Pk, v); }
	public String getFirstPatientPK() { return get(FirstPatientPK); }
	public void setFirstPatientPK(String v) { setDtoValueFast(FirstPatientPK, v); }
	public String getSecondPatientPK() { return get(SecondPatientPK); }
	public void setSecondPatientPK(String v) { setDtoValueFast(SecondPatientPK, v); }
}
