/*
 * Lists the handles whose tables DtoGroupUtil.init creates, once per JVM for this factory class,
 * when the group is set up; createTables walks the array in order, so each table and its key
 * indexes exist before the next is made.
 */
package com.melvitro.dto.creator;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.dto.log.AuditObjectDtoHandle;
import com.melvitro.dto.log.AuditParticipantDtoHandle;
import com.melvitro.dto.log.AuditTrailDtoHandle;
import com.melvitro.dto.pix.DeclaredDifferentDtoHandle;
import com.melvitro.dto.pix.DeclaredSameDtoHandle;
import com.melvitro.dto.pix.IdentityDomainDtoHandle;
import com.melvitro.dto.pix.PixDtoHandle;
import com.melvitro.dto.pix.PixPatientDtoHandle;
import com.melvitro.dto.pix.PotentialDuplicateDtoHandle;

/** The PIX group, with the forward queue and audit trail that its servers write. */
public class DtoCreatorFacPIX implements DtoCreatorFac {

	@Override
	public DTOBaseHandle[] createHandles() {
		// Each call builds new handle objects, so their per-instance return fields and output
		// listener start unset.
		return new DTOBaseHandle[] { new PixPatientDtoHandle(), new PixDtoHandle(), new IdentityDomainDtoHandle(),
				new PotentialDuplicateDtoHandle(), new DeclaredDifferentDtoHandle(), new DeclaredSameDtoHandle(),
				new ForwardDtoHandle(), new AuditTrailDtoHandle(), new AuditParticipantDtoHandle(),
				new AuditObjectDtoHandle() };
	}
}
