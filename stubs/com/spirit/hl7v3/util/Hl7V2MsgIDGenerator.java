/* Stand-in for the maker's com.spirit.hl7v3.util (not served): only what this project calls. */
package com.spirit.hl7v3.util;

/**
 * Makes HL7 v2 message control ids (MSH-10): a number that grows by at least one per id and never falls behind
 * the clock (milliseconds * 1000), so ids are unique in this process and, after a restart, do not repeat earlier ones.
 * 16 digits: fits the 20 characters of MSH-10.
 */
public class Hl7V2MsgIDGenerator {

	private static final Hl7V2MsgIDGenerator INSTANCE = new Hl7V2MsgIDGenerator();

	private long last = 0;

	public static Hl7V2MsgIDGenerator instance() {
		return INSTANCE;
	}

	public synchronized String createNewMsgID() {
		last = Math.max(last + 1, System.currentTimeMillis() * 1000);
		return String.valueOf(last);
	}
}
