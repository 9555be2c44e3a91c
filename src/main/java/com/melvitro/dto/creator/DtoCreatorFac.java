package com.melvitro.dto.creator;

import com.melvitro.dto.base.DTOBaseHandle;

/** A DTO group: the handles of its types (see DtoGroupUtil.init). */
public interface DtoCreatorFac {

	DTOBaseHandle[] createHandles();
}
