package com.melvitro.dto.base;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class Utilities {

	private static long last;

	/**
	 * A new unique id (UUID text, usable as key, HL7 id and file name) that sorts in the order the ids were made: time
	 * and counter first, random bits last. The seed is not needed.
	 */
	public static synchronized String generateGUID(Object seed) {
		last = Math.max(last + 1, System.currentTimeMillis() << 16);
		return new UUID(last, ThreadLocalRandom.current().nextLong()).toString();
	}
}
