/* Stand-in for the maker's com.spirit.service (not served): only what this project calls. */
package com.spirit.service.exception;

public class StopAnalyzeException extends Exception {

	private static final long serialVersionUID = 1L;
}
