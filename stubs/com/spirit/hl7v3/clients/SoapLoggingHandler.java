/* Stand-in for the maker's com.spirit.hl7v3.clients (not served): only what this project calls. */
package com.spirit.hl7v3.clients;

import com.melvitro.dto.base.DtoOutputListner;

import java.nio.charset.StandardCharsets;

/** Writes the SOAP messages that a client sends and receives to the log of the transaction (when one is set). */
public class SoapLoggingHandler {

	private DtoOutputListner logger;

	public void setLogger(DtoOutputListner logger) {
		this.logger = logger;
	}

	void log(String title, byte[] soap) {
		if (logger != null)
			logger.info(title + ":\n" + new String(soap, StandardCharsets.UTF_8));
	}
}
