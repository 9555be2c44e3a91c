/*
 * Ties XdsPatientDto's dictionary number and field definitions to the "xds_patient" table name,
 * and creates new empty XdsPatientDto instances.
 */
package com.melvitro.dto.xds;

import com.melvitro.dto.base.DTOBaseHandle;

public class XdsPatientDtoHandle extends DTOBaseHandle {

	public XdsPatientDtoHandle() {
		super(XdsPatientDto.DICT, "xds_patient", XdsPatientDto.FIELDS);
	}

	@Override
	public XdsPatientDto createDto() {
		return new XdsPatientDto();
	}
}
