/* Stand-in for the maker's com.spirit configuration (not served): only what this project calls. */
package com.spirit.configuration.hl7.dataobjects;

import com.spirit.cfgmapper.CfgMapper;

/** One network connection of an HL7 device: a name (CN), host (or URL) and port, TLS settings. A bean, kept by HL7DeviceManager. */
public class HL7NetworkConnection {

	private String cn;
	private String hostname;
	private int port;
	private String[] cipherSuite = new String[0];
	private boolean encrypted;

	public HL7NetworkConnection() {
	}

	public HL7NetworkConnection(String cn, String hostname, int port) {
		this.cn = cn;
		this.hostname = hostname;
		this.port = port;
	}

	public String getCN() {
		return cn;
	}

	public void setCN(String cn) {
		this.cn = cn;
	}

	public String getHL7Hostname() {
		return hostname;
	}

	public void setHL7Hostname(String hostname) {
		this.hostname = hostname;
	}

	/** The host with its ${...} placeholders replaced (see CfgMapper). */
	public String getHL7HostnameTranslated() {
		return CfgMapper.rplc(hostname);
	}

	public int getHL7Port() {
		return port;
	}

	public void setHL7Port(int port) {
		this.port = port;
	}

	public String[] getHL7CipherSuite() {
		return cipherSuite;
	}

	public void setHL7CipherSuite(String[] cipherSuite) {
		this.cipherSuite = cipherSuite == null ? new String[0] : cipherSuite;
	}

	public boolean isHL7Encrypted() {
		return encrypted;
	}

	public void setHL7Encrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	@Override
	public String toString() {
		return cn + "(" + hostname + ":" + port + (encrypted ? ", TLS" : "") + ")";
	}
}
