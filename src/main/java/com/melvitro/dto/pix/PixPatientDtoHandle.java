/*
 * Binds PixPatientDto to the pix_patient table and relates its Pk to the patient key of four row
 * types, all flagged true. Those are the types that PixPatientDto reads back as lists under each
 * type's DICT.
 */
package com.melvitro.dto.pix;

import com.melvitro.dto.base.DTOBaseHandle;

public class PixPatientDtoHandle extends DTOBaseHandle {

	public PixPatientDtoHandle() {
		super(PixPatientDto.DICT, "pix_patient", PixPatientDto.FIELDS);
		relate(PixDtoHandle.class, PixPatientDto.Pk, PixDto.PatientPK, true);
		relate(DeclaredDifferentDtoHandle.class, PixPatientDto.Pk, DeclaredDifferentDto.FirstPatientPK, true);
		relate(DeclaredSameDtoHandle.class, PixPatientDto.Pk, DeclaredSameDto.FirstPatientPK, true);
		relate(PotentialDuplicateDtoHandle.class, PixPatientDto.Pk, PotentialDuplicateDto.PatientPK, true);
	}

	@Override
	public PixPatientDto createDto() {
		return new PixPatientDto();
	}
}
