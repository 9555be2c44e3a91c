/* Stand-in for the maker's com.spirit.hl7v2.stl (not served): only what this project calls. */
package com.spirit.hl7v2.stl;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

import com.spirit.translog.log.STL;
import com.spirit.translog.log.obj.STLLevel;

import org.apache.log4j.Level;

/** An HL7 v2 message as content of the transaction log (STL). */
public class STLHL7V2Content {

	public enum STLHL7V2ContentHandling {
		SERVER_REQUEST, CLIENT_REQUEST, RESPONSE
	}

	private final Message message;
	private final String description;
	private final STLHL7V2ContentHandling handling;
	private boolean errorCallBackContent;

	public STLHL7V2Content(Message message, String description, STLHL7V2ContentHandling handling) {
		this.message = message;
		this.description = description;
		this.handling = handling;
	}

	public boolean isErrorCallBackContent() {
		return errorCallBackContent;
	}

	/** Marks the content as needed to report an error, so that the log keeps it. */
	public void setErrorCallBackContent(boolean errorCallBackContent) {
		this.errorCallBackContent = errorCallBackContent;
	}

	public void add(STL stl, STLLevel level) {
		stl.write(Level.toLevel(level.name()), handling.name(), toString());
	}

	/** Marks in the log that a sub transaction (this content's) starts. */
	public void addSubTransactionMarker(STL stl) {
		stl.write(Level.INFO, "sub transaction", description);
	}

	@Override
	public String toString() {
		String text;
		try {
			text = new PipeParser().encode(message);
		} catch (HL7Exception e) {
			text = "(not encodable: " + e.getMessage() + ")";
		}
		return description + " (" + handling + "):\n" + text.replace('\r', '\n');
	}
}
