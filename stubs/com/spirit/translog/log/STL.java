/* Stand-in for the maker's com.spirit.translog transaction log (not served): what ArchiveLogMessage.stl() gives. */
package com.spirit.translog.log;

import com.spirit.hl7v2.stl.STLHL7V2Content;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/** The transaction log of one transaction: HL7 contents written to the log4j logger "STL". */
public class STL {

	private static final Logger LOG = Logger.getLogger("STL");

	private final String transaction;

	public STL(String transaction) {
		this.transaction = transaction;
	}

	/** Traces a content (DEBUG; INFO when it is kept for the error call back). */
	public void trace(STLHL7V2Content content) {
		write(content.isErrorCallBackContent() ? Level.INFO : Level.DEBUG, "trace", content.toString());
	}

	public void addRequestContent(STLHL7V2Content content) {
		write(Level.INFO, "request", content.toString());
	}

	public void addResponseContent(STLHL7V2Content content) {
		write(Level.INFO, "response", content.toString());
	}

	public void write(Level level, String kind, String text) {
		LOG.log(level, "[" + transaction + "] " + kind + ": " + text);
	}
}
