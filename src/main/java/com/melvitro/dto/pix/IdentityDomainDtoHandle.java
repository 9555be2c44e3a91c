/*
 * Binds IdentityDomainDto's descriptors to the pix_domain table and declares no relations.
 * createDto supplies empty instances.
 */
package com.melvitro.dto.pix;

import com.melvitro.dto.base.DTOBaseHandle;

public class IdentityDomainDtoHandle extends DTOBaseHandle {

	public IdentityDomainDtoHandle() {
		super(IdentityDomainDto.DICT, "pix_domain", IdentityDomainDto.FIELDS);
	}

	@Override
	public IdentityDomainDto createDto() {
		return new IdentityDomainDto();
	}
}
