/* Stand-in for the maker's com.spirit system configuration (not served): only what this project calls. */
package com.spirit.generalpurpose.utils.cfg;

/** System wide settings, from system properties. */
public class SSysCfgImpl {

	private static final SSysCfgImpl INSTANCE = new SSysCfgImpl();

	public static SSysCfgImpl instance() {
		return INSTANCE;
	}

	/** Java name of the character set of HL7 messages made here (hl7.encoding, default UTF-8). */
	public String getHL7Encoding() {
		return System.getProperty("hl7.encoding", "UTF-8");
	}

	/** Java name of the alternate character set (hl7.alternateEncoding), null when none. */
	public String getHL7AlternateEncoding() {
		return System.getProperty("hl7.alternateEncoding");
	}

	/** MSH-20 value (hl7.alternateCharsetHandlingScheme), null when none. */
	public String getAlternateCharacterSetHandlingScheme() {
		return System.getProperty("hl7.alternateCharsetHandlingScheme");
	}

	/** Japanese extension (hl7.jpExtension): patient IDs are taken from PID-3 when PV1-19 has none. */
	public boolean isJPExtensionEnabled() {
		return Boolean.getBoolean("hl7.jpExtension");
	}
}
