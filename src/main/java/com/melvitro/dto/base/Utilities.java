package com.melvitro.dto.base;

import java.util.UUID;

public class Utilities {

	/** A new unique id (random UUID text, usable as key, HL7 id and file name); the seed is not needed. */
	public static String generateGUID(Object seed) {
		return UUID.randomUUID().toString();
	}
}
