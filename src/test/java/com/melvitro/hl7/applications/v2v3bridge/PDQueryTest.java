package com.melvitro.hl7.applications.v2v3bridge;

import static org.junit.Assert.assertEquals;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v3.ws.common.Acknowledgement;
import com.spirit.hl7v3.ws.common.CE;
import com.spirit.hl7v3.ws.common.CS;
import com.spirit.hl7v3.ws.common.ControlActProcess;
import com.spirit.hl7v3.ws.common.II;
import com.spirit.hl7v3.ws.common.INT;
import com.spirit.hl7v3.ws.common.PRPAIN201305UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201306UV02;
import com.spirit.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.spirit.hl7v3.ws.common.Patient;
import com.spirit.hl7v3.ws.common.PdqControlActProcess;
import com.spirit.hl7v3.ws.common.Person;
import com.spirit.hl7v3.ws.common.QueryAck;
import com.spirit.hl7v3.ws.common.RegistrationEvent;
import com.spirit.hl7v3.ws.common.TS;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * A PDQ query (QBP^Q22) goes through the v2->v3 bridge to a PDQ v3 supplier over SOAP; the supplier answers with the
 * patient that matches the query's name and gender; the bridge gives back the RSP^K22 with that patient's PID.
 */
public class PDQueryTest {

	private HttpServer supplier;
	private PRPAIN201305UV02 received;

	@After
	public void tearDown() {
		supplier.stop(0);
	}

	@Test
	public void queryIsAnsweredWithThePatientTheSupplierFound() throws Exception {
		supplier = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		supplier.createContext("/pdq", this::answer);
		supplier.start();
		HL7Device device = new HL7Device("PDQBridgeTest", "PDQ bridge under test");
		device.addNetworkConnection(new HL7NetworkConnection("SpiritPDQSupplier",
				"http://127.0.0.1:" + supplier.getAddress().getPort() + "/pdq", 0));

		Message in = new PipeParser().parse("MSH|^~\\&|PDQC|CLINIC|PDQS|HOSP|20240501120000||QBP^Q22^QBP_Q21|MSG001|P|2.5\r"
				+ "QPD|IHE PDQ Query|Q0001|@PID.5.1.1^MOORE~@PID.8^F|||||^^^&1.2.3&ISO\r" + "RCP|I|5^RD\r");
		Terser out = new Terser(new PDQuery(device).processMessage(in));

		PRPAMT201306UV02QueryByParameter q = received.getControlActProcess().getQueryByParameter();
		assertEquals("Q0001", q.getQueryId().getExtension());
		assertEquals(Integer.valueOf(5), q.getInitialQuantity().getValue());
		assertEquals("1.2.3", q.getParameterList().otherIDsScopingOrganization.get(0).value.getRoot());
		assertEquals("RSP^K22", out.get("/MSH-9-1") + "^" + out.get("/MSH-9-2"));
		assertEquals("AA", out.get("/MSA-1"));
		assertEquals("MSG001", out.get("/MSA-2"));
		assertEquals("OK", out.get("/QAK-2"));
		assertEquals("Q0001", out.get("/QAK-1"));
		assertEquals("@PID.5.1.1", out.get("/QPD-3-1"));
		assertEquals("4711", out.get("/QUERY_RESPONSE/PID-3-1"));
		assertEquals("1.2.3", out.get("/QUERY_RESPONSE/PID-3-4-2"));
		assertEquals("MOORE", out.get("/QUERY_RESPONSE/PID-5-1"));
		assertEquals("CHIP", out.get("/QUERY_RESPONSE/PID-5-2"));
		assertEquals("F", out.get("/QUERY_RESPONSE/PID-8"));
		assertEquals("19380224", out.get("/QUERY_RESPONSE/PID-7"));
	}

	/** The supplier: one patient with the name and gender asked for, id 4711 in the domain 1.2.3. */
	private void answer(HttpExchange x) throws java.io.IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element body = (Element) f.newDocumentBuilder().parse(x.getRequestBody())
					.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Body").item(0);
			Element query = (Element) body.getElementsByTagNameNS("urn:hl7-org:v3", "PRPA_IN201305UV02").item(0);
			received = JAXBContext.newInstance(PRPAIN201305UV02.class).createUnmarshaller().unmarshal(query, PRPAIN201305UV02.class).getValue();
			PRPAMT201306UV02QueryByParameter q = received.getControlActProcess().getQueryByParameter();

			Patient p = new Patient();
			II id = new II();
			id.setRoot("1.2.3");
			id.setExtension("4711");
			p.getId().add(id);
			p.setStatusCode(new CS("active"));
			Person person = new Person();
			person.getName().add(q.getParameterList().livingSubjectName.value);
			person.getName().get(0).getGiven().add("CHIP");
			person.setAdministrativeGenderCode(q.getParameterList().livingSubjectAdministrativeGender.value);
			person.setBirthTime(new TS("19380224"));
			p.setPatientPerson(person);
			PRPAIN201306UV02 r = new PRPAIN201306UV02();
			r.setId(id);
			r.getAcknowledgement().add(new Acknowledgement("AA", received.getId()));
			PdqControlActProcess c = new PdqControlActProcess();
			c.setCode(new CE("PRPA_TE201306UV02", "2.16.840.1.113883.1.6"));
			c.getSubject().add(new ControlActProcess.Subject(new RegistrationEvent("active", p, null)));
			QueryAck qa = new QueryAck();
			qa.setQueryId(q.getQueryId());
			qa.setQueryResponseCode(new CS("OK"));
			qa.setResultTotalQuantity(new INT(1));
			qa.setResultCurrentQuantity(new INT(1));
			qa.setResultRemainingQuantity(new INT(0));
			c.setQueryAck(qa);
			c.setQueryByParameter(q);
			r.setControlActProcess(c);

			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			Marshaller m = JAXBContext.newInstance(PRPAIN201306UV02.class).createMarshaller();
			m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
			xml.write("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>".getBytes(StandardCharsets.UTF_8));
			m.marshal(r, xml);
			xml.write("</soap:Body></soap:Envelope>".getBytes(StandardCharsets.UTF_8));
			x.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=UTF-8");
			x.sendResponseHeaders(200, xml.size());
			try (OutputStream o = x.getResponseBody()) {
				xml.writeTo(o);
			}
		} catch (Exception e) {
			x.sendResponseHeaders(500, -1);
			x.close();
		}
	}
}
