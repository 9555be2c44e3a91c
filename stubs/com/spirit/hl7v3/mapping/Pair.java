/* Stand-in for the maker's com.spirit.hl7v3.mapping (not served): only what this project calls. */
package com.spirit.hl7v3.mapping;

/** Two values kept together, e.g. an XPath of a v3 message and the value that replaces what it points at. */
public class Pair<A, B> {

	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}
}
