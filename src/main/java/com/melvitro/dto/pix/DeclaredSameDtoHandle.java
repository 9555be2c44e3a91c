/*
 * Binds DeclaredSameDto's DICT, the name "pix_declared_same" and FIELDS to DTOBaseHandle;
 * createDto returns a new DeclaredSameDto.
 */
package com.melvitro.dto.pix;

import com.melvitro.dto.base.DTOBaseHandle;

public class DeclaredSameDtoHandle extends DTOBaseHandle {

	public DeclaredSameDtoHandle() {
		super(DeclaredSameDto.DICT, "pix_declared_same", DeclaredSameDto.FIELDS);
	}

	@Override
	public DeclaredSameDto createDto() {
		return new DeclaredSameDto();
	}
}
