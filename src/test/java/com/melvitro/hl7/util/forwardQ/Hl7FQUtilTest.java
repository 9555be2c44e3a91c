/*
 * Starts a local HTTP server on a port the system picks, which records each request body and
 * replies with a fixed ACK. It then hands an ADT A31 to Hl7FQUtil.processMessage over a connection
 * whose command is a curl line with $MessageBuffer, and checks that the PID, family name with
 * space included, reached the server whole.
 */
package com.melvitro.hl7.util.forwardQ;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.LogFactory;
import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Assert;
import org.junit.Test;

/** A message forwarded to a peer over a curl connection. */
public class Hl7FQUtilTest {

	@Test
	public void curlConnectionSendsTheMessageWhole() throws Exception {
		// Appended from the server's handler thread and read after processMessage returns.
		StringBuilder received = new StringBuilder();
		HttpServer peer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		peer.createContext("/", exchange -> {
			received.append(new String(exchange.getRequestBody().readAllBytes()));
			byte[] ack = "MSH|^~\\&|PEER|PEERFAC|APP|FAC|20250101120000||ACK^A31^ACK|A1|P|2.5\rMSA|AA|M1\r".getBytes();
			exchange.sendResponseHeaders(200, ack.length);
			exchange.getResponseBody().write(ack);
			exchange.close();
		});
		peer.start();
		try {
			HL7NetworkConnection curl = new HL7NetworkConnection("PEER_CURL",
					"curl -s --data-binary $MessageBuffer http://localhost:" + peer.getAddress().getPort() + "/", 0);
			Message msg = new PipeParser().parse("MSH|^~\\&|APP|FAC|PEER|PEERFAC|20250101120000||ADT^A31^ADT_A05|M1|P|2.5\r"
					+ "EVN|A31|20250101120000\rPID|||4711^^^HIS&1.2.3.1&ISO^PI||van Muster^Hans||19700101|M\r");
			new Hl7FQUtil().processMessage(new HL7Device("PEER", "update consumer"), curl, msg, "ADT_A31", "FAC", "APP", true,
					false, new ArchiveLogMessage(new Action("TEST"), null, LogFactory.getAuditLogger("Hl7FQUtilTest")));
			// The family name van Muster contains a space, which must not split the message.
			Assert.assertTrue(received.toString(), received.toString().contains("PID|||4711^^^HIS&1.2.3.1&ISO^PI||van Muster^Hans"));
		} finally {
			// Runs even when the assertion fails, so the server does not outlive the test.
			peer.stop(0);
		}
	}
}
