/* Stand-in for the maker's com.spirit.audit.client (not served): only what this project calls. */
package com.spirit.audit.client.configuration;

/**
 * Where the audit repository (ATNA) listens: system properties pix.audit.host (default 127.0.0.1) and
 * pix.audit.port (default 514), the same settings as the project's own audit trailer (LogFactory).
 */
public class AuditRepositoryClientConfiguration {

	private static final AuditRepositoryClientConfiguration INSTANCE = new AuditRepositoryClientConfiguration();

	public static AuditRepositoryClientConfiguration getInstance() {
		return INSTANCE;
	}

	public String getHost() {
		return System.getProperty("pix.audit.host", "127.0.0.1");
	}

	public int getPort() {
		return Integer.getInteger("pix.audit.port", 514);
	}
}
