/*
 * Binds AuditObjectDto's DICT, the name "audit_object" and FIELDS to DTOBaseHandle; createDto
 * returns a new AuditObjectDto.
 */
package com.melvitro.dto.log;

import com.melvitro.dto.base.DTOBaseHandle;

public class AuditObjectDtoHandle extends DTOBaseHandle {

	public AuditObjectDtoHandle() {
		super(AuditObjectDto.DICT, "audit_object", AuditObjectDto.FIELDS);
	}

	@Override
	public AuditObjectDto createDto() {
		return new AuditObjectDto();
	}
}
