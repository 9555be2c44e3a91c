package com.melvitro.hl7.applications.v2v3bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.LogFactory;
import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v3.mapping.Pair;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The bridge maps an ADT A28 to PRPA_IN201301UV02, posts it as SOAP to a v3 PIX Manager (here a small HTTP endpoint
 * that acknowledges the request's id, AE for patient 0000) and maps the v3 acknowledgement back to a v2 ACK.
 */
public class PatientAdmitRegisterBridgeTest {

	private HttpServer server;
	private Document received;
	private String action;

	@Before
	public void startPixManager() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pix", x -> {
			try {
				byte[] body = x.getRequestBody().readAllBytes();
				action = x.getRequestHeaders().getFirst("Content-Type");
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				received = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
				XPath xp = XPathFactory.newInstance().newXPath();
				String id = xp.evaluate("//*[local-name()='PRPA_IN201301UV02']/*[local-name()='id']/@extension", received);
				boolean known = !"0000".equals(xp.evaluate("//*[local-name()='patient']/*[local-name()='id']/@extension", received));
				String ack = "<soap:Envelope xmlns:soap='http://www.w3.org/2003/05/soap-envelope'><soap:Body>"
						+ "<MCCI_IN000002UV01 xmlns='urn:hl7-org:v3' ITSVersion='XML_1.0'><id root='1.9.9' extension='A1'/>"
						+ "<acknowledgement><typeCode code='" + (known ? "AA" : "AE") + "'/><targetMessage><id root='1.2.3.4' extension='" + id
						+ "'/></targetMessage>" + (known ? "" : "<acknowledgementDetail typeCode='E'><code code='204'/><text>Unknown patient</text></acknowledgementDetail>")
						+ "</acknowledgement></MCCI_IN000002UV01></soap:Body></soap:Envelope>";
				byte[] out = ack.getBytes(StandardCharsets.UTF_8);
				x.getResponseHeaders().add("Content-Type", "application/soap+xml; charset=UTF-8");
				x.sendResponseHeaders(200, out.length);
				x.getResponseBody().write(out);
			} catch (Exception e) {
				x.sendResponseHeaders(500, -1);
			}
			x.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private Message feed(String patientId) throws Exception {
		Message in = new PipeParser().parse("MSH|^~\\&|HIS|HOSP^1.2.3.4^ISO|PIXMGR|FAC|20240101120000||ADT^A28^ADT_A05|MSG0001|P|2.5\r"
				+ "EVN|A28|20240101120000\rPID|||" + patientId + "^^^HOSP&1.2.3&ISO^PI~77^^^LAB&1.2.5&ISO^PI||Muster^Hans||19700101|M|||Bahnhofstr. 1^^Bern^^3000^CH\r"
				+ "PV1||O\r");
		HL7NetworkConnection pix = new HL7NetworkConnection("SpiritPIXManager", "http://127.0.0.1:" + server.getAddress().getPort() + "/pix", 0);
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TEST"), null, LogFactory.getAuditLogger("BridgeTest"));
		return new PatientAdmitRegister(new HL7Device("BRIDGE", "test")).processMessage(in, pix, false, Collections.singletonList(
				new Pair<String, String>("/*/controlActProcess/subject/registrationEvent/custodian/assignedEntity/assignedOrganization/name", "Spital")), log);
	}

	@Test
	public void feedIsSentAsRecordAddedAndAcknowledged() throws Exception {
		Terser ack = new Terser(feed("4711"));
		assertEquals("AA", ack.get("/MSA-1"));
		assertEquals("MSG0001", ack.get("/MSA-2"));
		assertEquals("ACK", ack.get("/MSH-9-1"));
		assertTrue(action, action.contains("action=\"urn:hl7-org:v3:PRPA_IN201301UV02\""));
		XPath xp = XPathFactory.newInstance().newXPath();
		String patient = "//*[local-name()='registrationEvent']/*[local-name()='subject1']/*[local-name()='patient']";
		assertEquals("1.2.3", xp.evaluate(patient + "/*[local-name()='id']/@root", received));
		assertEquals("4711", xp.evaluate(patient + "/*[local-name()='id']/@extension", received));
		assertEquals("77", xp.evaluate(patient + "//*[local-name()='asOtherIDs']/*[local-name()='id']/@extension", received));
		assertEquals("Muster", xp.evaluate(patient + "//*[local-name()='name']/*[local-name()='family']", received));
		assertEquals("Spital", xp.evaluate("//*[local-name()='assignedOrganization']/*[local-name()='name']", received));
		assertEquals("urn:hl7-org:v3", received.getElementsByTagNameNS("*", "PRPA_IN201301UV02").item(0).getNamespaceURI());
	}

	@Test
	public void errorOfTheManagerBecomesAnErrorAck() throws Exception {
		Terser ack = new Terser(feed("0000"));
		assertEquals("AE", ack.get("/MSA-1"));
		assertEquals("Unknown patient", ack.get("/ERR-3-2"));
		assertEquals("204", ack.get("/ERR-3-1"));
	}
}
