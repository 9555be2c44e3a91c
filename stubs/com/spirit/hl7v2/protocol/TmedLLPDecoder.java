/* Stand-in for the maker's com.spirit.hl7v2.protocol (not served): only what this project calls. */
package com.spirit.hl7v2.protocol;

import ca.uhn.hl7v2.llp.LLPException;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** Takes the message out of MLLP framed bytes (as TmedLLPWriter wrote them), logging it as read. */
public class TmedLLPDecoder {

	private final TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();

	public TmedLLPDecoder(ArchiveLogMessage log) {
		llp.setLogOnRead(log);
	}

	public String decode(byte[] data) throws LLPException {
		String message;
		try {
			message = llp.getReader(new ByteArrayInputStream(data)).getMessage();
		} catch (IOException e) {
			throw new LLPException("Cannot decode MLLP data", e);
		}
		if (message == null)
			throw new LLPException("No MLLP framed message in " + data.length + " bytes");
		return message;
	}
}
