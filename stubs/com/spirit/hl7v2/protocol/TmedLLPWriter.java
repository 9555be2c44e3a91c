/* Stand-in for the maker's com.spirit.hl7v2.protocol (not served): only what this project calls. */
package com.spirit.hl7v2.protocol;

import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.llp.MinLLPWriter;

import java.io.IOException;
import java.io.OutputStream;

/** Writes messages in an MLLP frame (HAPI's MinLLPWriter), logging each through its TmedLowerLayerProtocol. */
public class TmedLLPWriter extends MinLLPWriter {

	private final TmedLowerLayerProtocol llp;

	TmedLLPWriter(OutputStream out, TmedLowerLayerProtocol llp) throws IOException {
		super(out);
		this.llp = llp;
	}

	@Override
	public synchronized void writeMessage(String message) throws LLPException, IOException {
		super.writeMessage(message);
		llp.log(false, message);
	}

	public void write(String message) throws LLPException, IOException {
		writeMessage(message);
	}
}
