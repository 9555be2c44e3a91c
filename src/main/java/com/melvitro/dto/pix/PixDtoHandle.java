/*
 * Binds PixDto to the pix table and relates DomainID to IdentityDomainDto.Pk with flag false. That
 * relation is the one PixDto reads as a single object.
 */
package com.melvitro.dto.pix;

import com.melvitro.dto.base.DTOBaseHandle;

public class PixDtoHandle extends DTOBaseHandle {

	public PixDtoHandle() {
		super(PixDto.DICT, "pix", PixDto.FIELDS);
		relate(IdentityDomainDtoHandle.class, PixDto.DomainID, IdentityDomainDto.Pk, false);
	}

	@Override
	public PixDto createDto() {
		return new PixDto();
	}
}
