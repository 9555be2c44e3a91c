/* Stand-in for the maker's com.spirit configuration (not served): only what this project calls. */
package com.spirit.configuration.hl7.dataobjects;

/** A named value of the PIX configuration: a matching weight, an identity source domain, ... */
public class PixMatching {

	private String cn;
	private String value;

	public PixMatching() {
	}

	public PixMatching(String cn, String value) {
		this.cn = cn;
		this.value = value;
	}

	public String getCN() {
		return cn;
	}

	public void setCN(String cn) {
		this.cn = cn;
	}

	public String getPixMatchingValue() {
		return value;
	}

	public void setPixMatchingValue(String value) {
		this.value = value;
	}
}
