/* Stand-in for the maker's com.spirit configuration (not served): only what this project calls. */
package com.spirit.configuration.exception;

public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
