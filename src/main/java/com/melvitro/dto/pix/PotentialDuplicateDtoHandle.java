/*
 * Binds PotentialDuplicateDto's dictionary number and field definitions to the table name
 * "patient_duplicate", and creates empty DTOs of that kind.
 */
package com.melvitro.dto.pix;

import com.melvitro.dto.base.DTOBaseHandle;

public class PotentialDuplicateDtoHandle extends DTOBaseHandle {

	public PotentialDuplicateDtoHandle() {
		super(PotentialDuplicateDto.DICT, "patient_duplicate", PotentialDuplicateDto.FIELDS);
	}

	@Override
	public PotentialDuplicateDto createDto() {
		return new PotentialDuplicateDto();
	}
}
