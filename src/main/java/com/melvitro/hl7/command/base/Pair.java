package com.melvitro.hl7.command.base;

/**
 * Two values kept together: a matching field's name and value, or a similar patient and its distance.
 */
public class Pair {

	private Object one;
	private Object two;

	public Pair(Object one, Object two) {
		this.one = one;
		this.two = two;
	}

	public Object getOne() {
		return one;
	}

	public Object getTwo() {
		return two;
	}
}
