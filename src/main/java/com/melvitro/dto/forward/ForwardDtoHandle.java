/*
 * Binds ForwardDto's DICT, the name "forward_queue" and FIELDS to DTOBaseHandle; createDto returns
 * a new ForwardDto.
 */
package com.melvitro.dto.forward;

import com.melvitro.dto.base.DTOBaseHandle;

public class ForwardDtoHandle extends DTOBaseHandle {

	public ForwardDtoHandle() {
		super(ForwardDto.DICT, "forward_queue", ForwardDto.FIELDS);
	}

	@Override
	public ForwardDto createDto() {
		return new ForwardDto();
	}
}
