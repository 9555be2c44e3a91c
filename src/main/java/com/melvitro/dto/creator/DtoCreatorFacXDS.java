/*
 * Supplies the XDS group's single patient handle, whose table DtoGroupUtil.init creates once per
 * JVM.
 */
package com.melvitro.dto.creator;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.xds.XdsPatientDtoHandle;

public class DtoCreatorFacXDS implements DtoCreatorFac {

	@Override
	public DTOBaseHandle[] createHandles() {
		return new DTOBaseHandle[] { new XdsPatientDtoHandle() };
	}
}
