package com.melvitro.cldtopix.shared;

/** The PIX group's DTO information (a singleton); the field definitions are kept by the DTO classes. */
public final class DtoInfoFacPIX {

	private static final DtoInfoFacPIX INSTANCE = new DtoInfoFacPIX();

	private DtoInfoFacPIX() {
	}

	public static DtoInfoFacPIX getInstance() {
		return INSTANCE;
	}
}
