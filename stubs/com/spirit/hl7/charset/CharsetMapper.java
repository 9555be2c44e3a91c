/* Stand-in for the maker's com.spirit.hl7.charset (not served): only what this project calls. */
package com.spirit.hl7.charset;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/** Maps the HL7 character set codes of MSH-18 (HL7 table 0211) to Java charset names and back. */
public class CharsetMapper {

	private static final Map<String, String> HL7_TO_JAVA = new LinkedHashMap<>();
	private static final Map<String, String> JAVA_TO_HL7 = new LinkedHashMap<>();

	static {
		String[] t = { "ASCII", "US-ASCII", "8859/1", "ISO-8859-1", "8859/2", "ISO-8859-2", "8859/3", "ISO-8859-3",
				"8859/4", "ISO-8859-4", "8859/5", "ISO-8859-5", "8859/6", "ISO-8859-6", "8859/7", "ISO-8859-7",
				"8859/8", "ISO-8859-8", "8859/9", "ISO-8859-9", "8859/15", "ISO-8859-15", "UNICODE UTF-8", "UTF-8",
				"UNICODE UTF-16", "UTF-16", "UNICODE UTF-32", "UTF-32", "ISO IR6", "US-ASCII", "ISO IR14", "JIS_X0201",
				"ISO IR87", "x-JIS0208", "ISO IR159", "JIS_X0212-1990", "ISO IR100", "ISO-8859-1", "ISO IR192", "UTF-8",
				"UNICODE", "UTF-16", "GB 18030-2000", "GB18030", "KS X 1001", "EUC-KR", "CNS 11643-1992", "x-EUC-TW",
				"BIG-5", "Big5" };
		for (int i = 0; i < t.length; i += 2) {
			HL7_TO_JAVA.put(t[i], t[i + 1]);
			JAVA_TO_HL7.putIfAbsent(t[i + 1].toUpperCase(), t[i]);
		}
	}

	/** The HL7 codes of all character sets known here. */
	public static String[] gethl7charsets() {
		return HL7_TO_JAVA.keySet().toArray(new String[0]);
	}

	/** Java charset name for an HL7 code, null when unknown. */
	public static String hl72java(String hl7) {
		return hl7 == null ? null : HL7_TO_JAVA.get(hl7.trim().toUpperCase());
	}

	/** HL7 code for a Java charset name or alias, null when unknown. */
	public static String java2hl7(String java) {
		if (java == null)
			return null;
		String name = java.trim();
		try {
			name = Charset.forName(name).name();
		} catch (IllegalArgumentException e) {
			// not a charset of this JVM: look the name up as given
		}
		return JAVA_TO_HL7.get(name.toUpperCase());
	}
}
