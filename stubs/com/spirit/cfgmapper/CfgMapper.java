/* Stand-in for the maker's com.spirit.cfgmapper (not served): only what this project calls. */
package com.spirit.cfgmapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Replaces ${name} placeholders of configuration values by the system property or environment variable name. */
public class CfgMapper {

	private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)\\}");

	public static String rplc(String value) {
		if (value == null)
			return null;
		Matcher m = VAR.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = System.getProperty(m.group(1), System.getenv(m.group(1)));
			m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
		}
		return m.appendTail(sb).toString();
	}

	public static String[] rplc(String[] values) {
		if (values == null)
			return null;
		String[] r = new String[values.length];
		for (int i = 0; i < r.length; i++)
			r[i] = rplc(values[i]);
		return r;
	}
}
