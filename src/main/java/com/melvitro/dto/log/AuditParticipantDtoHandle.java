/*
 * Binds AuditParticipantDto's DICT, the name "audit_participant" and FIELDS to DTOBaseHandle;
 * createDto returns a new AuditParticipantDto each call.
 */
package com.melvitro.dto.log;

import com.melvitro.dto.base.DTOBaseHandle;

public class AuditParticipantDtoHandle extends DTOBaseHandle {

	public AuditParticipantDtoHandle() {
		super(AuditParticipantDto.DICT, "audit_participant", AuditParticipantDto.FIELDS);
	}

	@Override
	public AuditParticipantDto createDto() {
		return new AuditParticipantDto();
	}
}
