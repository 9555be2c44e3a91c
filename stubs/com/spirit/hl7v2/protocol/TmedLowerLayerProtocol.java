/* Stand-in for the maker's com.spirit.hl7v2.protocol (not served): only what this project calls. */
package com.spirit.hl7v2.protocol;

import ca.uhn.hl7v2.llp.HL7Reader;
import ca.uhn.hl7v2.llp.HL7Writer;
import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.llp.MinLowerLayerProtocol;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * MLLP (HAPI's minimal lower layer protocol) that adds each message read to the log given by setLogOnRead and each
 * message written to the log given by setLogOnWrite. With setLogOnExit(true) the log writes its record after each
 * message, so that every message read or written is one record.
 */
public class TmedLowerLayerProtocol extends MinLowerLayerProtocol {

	private ArchiveLogMessage logOnRead;
	private ArchiveLogMessage logOnWrite;
	private boolean logOnExit;

	@Override
	public HL7Reader getReader(InputStream in) throws LLPException {
		try {
			return new TmedLLPReader(in, this);
		} catch (IOException e) {
			throw new LLPException("Cannot read from the stream", e);
		}
	}

	@Override
	public HL7Writer getWriter(OutputStream out) throws LLPException {
		try {
			return new TmedLLPWriter(out, this);
		} catch (IOException e) {
			throw new LLPException("Cannot write to the stream", e);
		}
	}

	/** Logs both what is read and what is written into log. */
	public void setLog(ArchiveLogMessage log) {
		logOnRead = log;
		logOnWrite = log;
	}

	public ArchiveLogMessage getLogOnRead() {
		return logOnRead;
	}

	public void setLogOnRead(ArchiveLogMessage log) {
		logOnRead = log;
	}

	public void setLogOnWrite(ArchiveLogMessage log) {
		logOnWrite = log;
	}

	public void setLogOnExit(boolean logOnExit) {
		this.logOnExit = logOnExit;
	}

	void log(boolean read, String message) {
		ArchiveLogMessage log = read ? logOnRead : logOnWrite;
		if (log == null || message == null)
			return;
		log.addInfo((read ? "HL7 read:\n" : "HL7 written:\n") + message.replace('\r', '\n'));
		if (logOnExit)
			log.log();
	}
}
