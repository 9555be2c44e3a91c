/* Stand-in for the maker's com.spirit.hl7v3.clients (not served): only what this project calls. */
package com.spirit.hl7v3.clients;

import com.spirit.audit.client.configuration.AuditRepositoryClientConfiguration;

/** Where and as whom a v3 client audits its calls (RFC 3881 messages over syslog UDP). */
public class AuditClientConfiguration {

	private String auditSourceIdentifier;
	private String entrepriseIdentifier;
	private AuditRepositoryClientConfiguration auditRepositoryConfiguration;

	public String getAuditSourceIdentifier() {
		return auditSourceIdentifier;
	}

	public void setAuditSourceIdentifier(String auditSourceIdentifier) {
		this.auditSourceIdentifier = auditSourceIdentifier;
	}

	public String getEntrepriseIdentifier() {
		return entrepriseIdentifier;
	}

	public void setEntrepriseIdentifier(String entrepriseIdentifier) {
		this.entrepriseIdentifier = entrepriseIdentifier;
	}

	/** Only the RFC 3881 format is written: the older IHE (v2) format is not supported. */
	public void setUseV2format(boolean useV2format) {
		if (useV2format)
			throw new UnsupportedOperationException("only RFC 3881 audit messages are written");
	}

	public AuditRepositoryClientConfiguration getAuditRepositoryConfiguration() {
		return auditRepositoryConfiguration;
	}

	public void setAuditRepositoryConfiguration(AuditRepositoryClientConfiguration auditRepositoryConfiguration) {
		this.auditRepositoryConfiguration = auditRepositoryConfiguration;
	}
}
