/* Stand-in for the maker's com.spirit.hl7v3.util (not served): only what this project calls. */
package com.spirit.hl7v3.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Helpers of the bridge commands. */
public class CommandUtils {

	/** The time now as the log lines start with it, e.g. 2024-05-02 14:03:07.125. */
	public static String currentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}
}
