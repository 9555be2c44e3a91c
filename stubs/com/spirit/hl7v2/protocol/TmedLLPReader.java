/* Stand-in for the maker's com.spirit.hl7v2.protocol (not served): only what this project calls. */
package com.spirit.hl7v2.protocol;

import ca.uhn.hl7v2.llp.HL7Reader;
import ca.uhn.hl7v2.llp.LLPException;

import com.spirit.hl7.charset.CharsetMapper;
import com.spirit.generalpurpose.utils.cfg.SSysCfgImpl;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads MLLP framed messages (0x0b message 0x1c 0x0d), logging each through its TmedLowerLayerProtocol. The bytes
 * of a message are decoded in the character set that its MSH-18 names (default: the hl7.encoding setting).
 */
public class TmedLLPReader implements HL7Reader {

	private final TmedLowerLayerProtocol llp;
	private InputStream in;

	public TmedLLPReader(InputStream in) throws IOException {
		this(in, null);
	}

	TmedLLPReader(InputStream in, TmedLowerLayerProtocol llp) throws IOException {
		this.llp = llp;
		setInputStream(in);
	}

	@Override
	public void setInputStream(InputStream in) throws IOException {
		this.in = new BufferedInputStream(in);
	}

	/** The next message without its MLLP frame, null at the end of the stream. */
	@Override
	public synchronized String getMessage() throws LLPException, IOException {
		int b;
		while ((b = in.read()) != 0x0b) {
			if (b == -1)
				return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		while ((b = in.read()) != 0x1c) {
			if (b == -1)
				throw new LLPException("End of stream within an MLLP frame");
			bytes.write(b);
		}
		if (in.read() != 0x0d)
			throw new LLPException("MLLP frame not ended by 0x1c 0x0d");
		String message = new String(bytes.toByteArray(), charset(bytes.toString(StandardCharsets.ISO_8859_1)));
		if (llp != null)
			llp.log(true, message);
		return message;
	}

	public String read() throws LLPException, IOException {
		return getMessage();
	}

	/** The Java name of the character set named in MSH-18 of message, else of the hl7.encoding setting. */
	static String charset(String message) {
		if (message.startsWith("MSH") && message.length() > 3) {
			String[] fields = message.split("[\r\n]", 2)[0].split(java.util.regex.Pattern.quote(message.substring(3, 4)), -1);
			String charset = fields.length > 17 ? CharsetMapper.hl72java(fields[17].split("\\^")[0]) : null;
			if (charset != null)
				return charset;
		}
		return new SSysCfgImpl().getHL7Encoding();
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
