/* Stand-in for the maker's com.spirit.ldap (not served): only what this project calls. */
package com.spirit.ldap.exception;

/** A configuration entry was changed by someone else meanwhile. */
public class ConcurrentModificationException extends Exception {

	private static final long serialVersionUID = 1L;
}
