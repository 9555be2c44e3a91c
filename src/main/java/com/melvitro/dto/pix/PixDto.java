/*
 * Describes one patient-identifier row, prefix PIX_, to DtoBase under DICT 2. The row has five
 * String fields, plus the domain held as a single related object. PixPatientDto collects these
 * rows as a list under this DICT.
 */
package com.melvitro.dto.pix;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DtoBase;

/** One identifier of a patient in an identity domain; related: the domain. */
public class PixDto extends DtoBase {

	public static final int DICT = 2;
	public static final int Pk = 0, DomainID = 1, PatientPK = 2, PatientID = 3, PatientIDType = 4;

	/**
	 * DomainID and PatientPK are K-typed like Pk. PixDtoHandle joins DomainID to the domain's Pk,
	 * and PixPatientDtoHandle joins PatientPK to the patient's Pk.
	 */
	static final DTOFieldDef[] FIELDS = DTOFieldDef.defs("PIX_",
			"Pk//K", "DomainID//K", "PatientPK/PATPK/K", "PatientID/PATID", "PatientIDType/PATIDTYPE");

	public PixDto() {
		super(DICT, FIELDS);
	}

	public String getPk() { return get(Pk); }
	public void setPk(String v) { setDtoValueFast(Pk, v); }
	public String getDomainID() { return get(DomainID); }
	public void setDomainID(String v) { setDtoValueFast(DomainID, v); }
	public String getPatientPK() { return get(PatientPK); }
	public void setPatientPK(String v) { setDtoValueFast(PatientPK, v); }
	public String getPatientID() { return get(PatientID); }
	public void setPatientID(String v) { setDtoValueFast(PatientID, v); }
	public String getPatientIDType() { return get(PatientIDType); }
	public void setPatientIDType(String v) { setDtoValueFast(PatientIDType, v); }

	/**
	 * The domain is one object, not a list. It is filed under IdentityDomainDto.DICT through ref
	 * and setRef.
	 */
	public IdentityDomainDto getIdentityDom() { return (IdentityDomainDto) ref(IdentityDomainDto.DICT); }
	public void setIdentityDom(IdentityDomainDto dom) { setRef(IdentityDomainDto.DICT, dom); }
}
