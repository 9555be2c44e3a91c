/* Stand-in for the maker's com.spirit.hl7v2.protocol (not served): only what this project calls. */
package com.spirit.hl7v2.protocol;

import ca.uhn.hl7v2.llp.HL7Writer;
import ca.uhn.hl7v2.llp.LLPException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes messages in an MLLP frame, encoded in the character set that their MSH-18 names (see TmedLLPReader), logging
 * each through its TmedLowerLayerProtocol.
 */
public class TmedLLPWriter implements HL7Writer {

	private final TmedLowerLayerProtocol llp;
	private OutputStream out;

	TmedLLPWriter(OutputStream out, TmedLowerLayerProtocol llp) throws IOException {
		this.llp = llp;
		setOutputStream(out);
	}

	@Override
	public void setOutputStream(OutputStream out) throws IOException {
		this.out = out;
	}

	@Override
	public synchronized void writeMessage(String message) throws LLPException, IOException {
		out.write(0x0b);
		out.write(message.getBytes(TmedLLPReader.charset(message)));
		out.write(new byte[] { 0x1c, 0x0d });
		out.flush();
		llp.log(false, message);
	}

	public void write(String message) throws LLPException, IOException {
		writeMessage(message);
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
