/*
 * Binds DeclaredDifferentDto's DICT, the name "pix_declared_different" and FIELDS to
 * DTOBaseHandle; createDto returns a new DeclaredDifferentDto on each call.
 */
package com.melvitro.dto.pix;

import com.melvitro.dto.base.DTOBaseHandle;

public class DeclaredDifferentDtoHandle extends DTOBaseHandle {

	public DeclaredDifferentDtoHandle() {
		super(DeclaredDifferentDto.DICT, "pix_declared_different", DeclaredDifferentDto.FIELDS);
	}

	@Override
	public DeclaredDifferentDto createDto() {
		return new DeclaredDifferentDto();
	}
}
