/* Stands in for the maker's v3 server (not served): the v3 PIX Manager, PDQ Supplier, PIX Consumer and Patient Encounter Consumer that the bridges call. */
package com.spirit.hl7v3.server;

import com.spirit.hl7v3.mapping.V2V3Mapper;
import com.spirit.hl7v3.messages.BasicCreator;
import com.spirit.hl7v3.util.MarshallerProvider;
import com.spirit.hl7v3.ws.common.Acknowledgement;
import com.spirit.hl7v3.ws.common.CE;
import com.spirit.hl7v3.ws.common.CS;
import com.spirit.hl7v3.ws.common.EncounterMessage;
import com.spirit.hl7v3.ws.common.II;
import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRPAIN201302UV02;
import com.spirit.hl7v3.ws.common.Party;
import com.spirit.hl7v3.ws.common.TS;
import com.spirit.hl7v3.ws.common.V3Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The v3 side of the bridges on http://localhost:8080/HL7V3/...: reads the v3 message of each SOAP 1.2 request and
 * answers it in a SOAP 1.2 envelope. pix/SpiritPIXManager and pdq/SpiritPDQSupplier keep the patients they are fed in
 * memory (see PixManager, PdqSupplier); pix/SpiritPIXConsumer and pam/SpiritPeConsumer print what they receive. A
 * message that cannot be read, or that the path does not take, is answered with an MCCI_IN000002UV01 AE.
 */
public class V3Server {

	private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
	/** Code system of the error codes (HL7 table 0357), e.g. 204 unknown key identifier. */
	private static final String ERRORS = "2.16.840.1.113883.12.357";

	private final HttpServer http;
	private final PixManager pixManager = new PixManager();
	private final PdqSupplier pdqSupplier = new PdqSupplier(pixManager);
	/** Every message read, of all paths, in the order received. */
	public final List<V3Message> received = new CopyOnWriteArrayList<V3Message>();

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("v3 stand-in listening on http://localhost:8080/HL7V3/ (pix/SpiritPIXManager, pdq/SpiritPDQSupplier, pix/SpiritPIXConsumer, pam/SpiritPeConsumer)");
		Thread.currentThread().join();
	}

	public static V3Server start() throws IOException {
		V3Server s = new V3Server();
		s.http.start();
		return s;
	}

	private V3Server() throws IOException {
		http = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		String[] paths = { "pix/SpiritPIXManager", "pdq/SpiritPDQSupplier", "pix/SpiritPIXConsumer", "pam/SpiritPeConsumer" };
		for (int i = 0; i < paths.length; i++)
			http.createContext("/HL7V3/" + paths[i], new Endpoint(paths[i]));
	}

	public void stop() {
		http.stop(0);
	}

	private class Endpoint implements HttpHandler {

		private final String path;

		Endpoint(String path) {
			this.path = path;
		}

		public void handle(HttpExchange x) throws IOException {
			V3Message answer = answer(path, x.getRequestBody().readAllBytes());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(("<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body>").getBytes(StandardCharsets.UTF_8));
			try {
				Marshaller m = MarshallerProvider.getPixManagerMarshaller();
				m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
				m.marshal(answer, out);
			} catch (Exception e) {
				throw new IOException("Cannot write the answer", e);
			}
			out.write("</soap:Body></soap:Envelope>".getBytes(StandardCharsets.UTF_8));
			x.getResponseHeaders().add("Content-Type", "application/soap+xml; charset=UTF-8");
			x.sendResponseHeaders(200, out.size());
			try (OutputStream o = x.getResponseBody()) {
				out.writeTo(o);
			}
		}
	}

	/** The answer of a path to the message of a SOAP request. */
	private synchronized V3Message answer(String path, byte[] soap) {
		II id = null;
		V3Message request = null;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element content = null;
			Node body = f.newDocumentBuilder().parse(new ByteArrayInputStream(soap)).getElementsByTagNameNS(SOAP, "Body").item(0);
			for (Node n = body == null ? null : body.getFirstChild(); n != null && content == null; n = n.getNextSibling())
				if (n instanceof Element)
					content = (Element) n;
			for (Node n = content == null ? null : content.getFirstChild(); n != null && id == null; n = n.getNextSibling())
				if ("id".equals(n.getLocalName()))
					id = ii(((Element) n).getAttribute("root"), ((Element) n).getAttribute("extension"));
			request = (V3Message) JAXBIntrospector.getValue(MarshallerProvider.getUnmarshaller().unmarshal(content));
			received.add(request);
			System.out.println(path + " received " + content.getLocalName());
			if (path.endsWith("PIXManager"))
				return pixManager.take(request);
			if (path.endsWith("PDQSupplier"))
				return pdqSupplier.take(request);
			if (path.endsWith("PIXConsumer") ? !(request instanceof PRPAIN201302UV02) : !(request instanceof EncounterMessage))
				return ack(request, "200", "A " + content.getLocalName() + " is not taken here");
			MarshallerProvider.getPixManagerMarshaller().marshal(request, System.out);
			System.out.println();
			return ack(request, null, null);
		} catch (Exception e) {
			MCCIIN000002UV01 ack = wrap(new MCCIIN000002UV01(), "MCCI_IN000002UV01", request);
			ack.getAcknowledgement().add(acknowledgement(id, "207", "The message cannot be read: " + e));
			return ack;
		}
	}

	/** The acknowledgement (MCCI_IN000002UV01) of a message: AA, or AE with an error code and text. */
	static MCCIIN000002UV01 ack(V3Message request, String errorCode, String errorText) {
		MCCIIN000002UV01 ack = wrap(new MCCIIN000002UV01(), "MCCI_IN000002UV01", request);
		ack.getAcknowledgement().add(acknowledgement(request.getId(), errorCode, errorText));
		return ack;
	}

	static Acknowledgement acknowledgement(II target, String errorCode, String errorText) {
		Acknowledgement a = new Acknowledgement(errorCode == null ? "AA" : "AE", target);
		if (errorCode != null)
			a.getAcknowledgementDetail().add(new Acknowledgement.Detail("E", new CE(errorCode, ERRORS), errorText));
		return a;
	}

	/** Sets the transmission wrapper of an answer: a new id, the interaction, sent back to the sender of the request (when read). */
	static <T extends V3Message> T wrap(T answer, String interaction, V3Message request) {
		answer.setId(BasicCreator.generateUniqueUUID());
		answer.setCreationTime(new TS(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
		answer.setInteractionId(ii(V2V3Mapper.INTERACTION_ROOT, interaction));
		answer.setProcessingCode(request == null ? new CS("P") : request.getProcessingCode());
		answer.setProcessingModeCode(new CS("T"));
		answer.setAcceptAckCode(new CS("NE"));
		if (request != null && request.getSender() != null)
			answer.getReceiver().add(new Party("RCV", request.getSender().getDevice().getId(), null));
		if (request != null && !request.getReceiver().isEmpty())
			answer.setSender(new Party("SND", request.getReceiver().get(0).getDevice().getId(), null));
		return answer;
	}

	static II ii(String root, String extension) {
		II ii = new II();
		ii.setRoot(root);
		ii.setExtension(extension);
		return ii;
	}
}
