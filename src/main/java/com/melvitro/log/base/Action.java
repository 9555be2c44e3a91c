package com.melvitro.log.base;

/**
 * What a log record is about, e.g. "HL7 FEED" or "PIX QUERY".
 */
public class Action {

	private String name;

	public Action(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
