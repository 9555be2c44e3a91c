/*
 * Binds AuditTrailDto's descriptors to the audit_trail table. It relates Pk to the AuditPK of
 * participant and object rows, both flagged true. createDto supplies empty instances.
 */
package com.melvitro.dto.log;

import com.melvitro.dto.base.DTOBaseHandle;

public class AuditTrailDtoHandle extends DTOBaseHandle {

	public AuditTrailDtoHandle() {
		super(AuditTrailDto.DICT, "audit_trail", AuditTrailDto.FIELDS);
		relate(AuditParticipantDtoHandle.class, AuditTrailDto.Pk, AuditParticipantDto.AuditPK, true);
		relate(AuditObjectDtoHandle.class, AuditTrailDto.Pk, AuditObjectDto.AuditPK, true);
	}

	@Override
	public AuditTrailDto createDto() {
		return new AuditTrailDto();
	}
}
