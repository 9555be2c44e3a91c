/* Stand-in for the maker's com.spirit.hl7v2.protocol (not served): only what this project calls. */
package com.spirit.hl7v2.protocol;

import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.llp.MinLLPReader;

import java.io.IOException;
import java.io.InputStream;

/** Reads MLLP framed messages (HAPI's MinLLPReader), logging each through its TmedLowerLayerProtocol. */
public class TmedLLPReader extends MinLLPReader {

	private final TmedLowerLayerProtocol llp;

	public TmedLLPReader(InputStream in) throws IOException {
		this(in, null);
	}

	TmedLLPReader(InputStream in, TmedLowerLayerProtocol llp) throws IOException {
		super(in);
		this.llp = llp;
	}

	/** The next message without its MLLP frame, null at the end of the stream. */
	@Override
	public synchronized String getMessage() throws LLPException, IOException {
		String message = super.getMessage();
		if (llp != null)
			llp.log(true, message);
		return message;
	}

	public String read() throws LLPException, IOException {
		return getMessage();
	}
}
