/*
 * Tests the HL7 audit and logging path end to end with JUnit 4. The first test parses an ADT^A04
 * feed message, reads its MSH, EVN and PID fields through the command classes, and builds a
 * patient-insert audit from them. SendAuditTrail sends that audit to a UDP socket on loopback, and
 * the test parses the XML in the received packet and checks its codes and participants. The second
 * test hooks an in-memory Handler onto an AuditLogger and checks how an ArchiveLogMessage is
 * filtered, published and written to the log file. Both tests rely on logDir having pointed
 * pix.log.dir at a fresh temporary folder first.
 */
package com.melvitro.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.command.GetEVN5UserID;
import com.melvitro.hl7.command.GetMSH10MessageControlID;
import com.melvitro.hl7.command.GetMSHReceivingApplicationForPrinting;
import com.melvitro.hl7.command.GetMSHReceivingFacilityForPrinting;
import com.melvitro.hl7.command.GetMSHSendingApplicationForPrinting;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.GetPIDPatientIDs;
import com.melvitro.hl7.command.SendAuditTrail;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.log.audittrail2.PatientInsert_Receive;
import com.melvitro.log.base.Action;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.LogEvent;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.General;
import com.melvitro.log.tables.ParticipantObjectIDType;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

import java.io.File;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class LogTest {

	/**
	 * Folder that receives the log files; the second test reads LogTestLevel.log from it.
	 */
	private static File dir;

	@BeforeClass
	public static void logDir() throws Exception {
		dir = Files.createTempDirectory("pixlog").toFile();
		System.setProperty("pix.log.dir", dir.getPath());
	}

	/** A feed's audit, built as PatientInsertProcedure builds it, sent by SendAuditTrail to a UDP repository. */
	@Test
	public void feedAuditReachesRepository() throws Exception {
		// Port 0 lets the system pick a free port, and binding to loopback keeps the datagram on
		// this machine; try-with-resources closes the socket even when an assertion fails.
		try (DatagramSocket repository = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// Without a timeout, receive would block forever if nothing is sent; after 5000 ms it
			// throws SocketTimeoutException instead.
			repository.setSoTimeout(5000);
			// These point the audit sender at the socket above and must be set before
			// SendAuditTrail runs. System properties are JVM-wide, so they stay set after this
			// test.
			System.setProperty("pix.audit.host", "127.0.0.1");
			System.setProperty("pix.audit.port", String.valueOf(repository.getLocalPort()));
			HL7Device device = new HL7Device("LogTestFeed", null);
			ArchiveLogMessage log = new ArchiveLogMessage(new Action("HL7 FEED"), null,
					LogFactory.getAuditLogger(device.getHL7DeviceName()));
			// Segments are separated by \r, and "\\&" in Java source yields the encoding
			// characters ^~\&. EVN-5 holds jdoe, and PID-3 is a CX whose assigning authority
			// HOSP_A&1.2.3&ISO has subcomponents separated by &.
			Message in = new PipeParser().parse("MSH|^~\\&|SRCAPP|SRCFAC|PIXMGR|PIXFAC|20240101120000||ADT^A04|MSG0001|P|2.3.1\r"
					+ "EVN|A04|20240101120000|||jdoe\rPID|||PAT123^^^HOSP_A&1.2.3&ISO||Doe^Jane\r");
			// Each command reads one MSH field and reports problems through log; these values feed
			// the participant user IDs built below.
			String sf = new GetMSHSendingFacilityForPrinting(in, log).execute();
			String sa = new GetMSHSendingApplicationForPrinting(in, log).execute();
			String rf = new GetMSHReceivingFacilityForPrinting(in, log).execute();
			String ra = new GetMSHReceivingApplicationForPrinting(in, log).execute();
			String userID = new GetEVN5UserID(in, log).execute();
			String transactionID = new GetMSH10MessageControlID(in, log).execute();
			// Only ids[0] is used below, so the message must yield at least one patient ID; the
			// assertion on ParticipantObjectID expects its HL7 text to match PID-3 exactly.
			PatientID[] ids = new GetPIDPatientIDs(in, device, log).execute();

			// The source participant's user ID is facility|application, giving "SRCFAC|SRCAPP".
			// The user participant is passed as null when EVN-5 is empty, so the count of 3
			// participants checked later depends on jdoe being present.
			AuditMessage2 audit = new PatientInsert_Receive(General.EventOutcomeIndicator.SUCCESS.getCode(),
					device.getHL7DeviceName(), "Example Medical Systems", AuditSourceType.IHE_PIX_MANAGER,
					new ActiveParticipant(sf + "|" + sa, "Sending Facility|Sending Application", null, "unknown", "2"),
					new ActiveParticipant(rf + "|" + ra, "Receiving Facility|Receiving Application", null,
							InetAddress.getLocalHost().getHostAddress(), "2"),
					userID == null ? null : new ActiveParticipant(userID, "User ID"),
					new ParticipantObject(ids[0].toHL7String(), "Doe Jane", null, "Patient Data", "Doe^Jane".getBytes()),
					ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED,
					new ParticipantObject(transactionID, ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED
							.getdisplayName().getValue(), null, "DURATION", "12".getBytes()));
			new SendAuditTrail(audit, device, log).execute();

			// A 65535-byte buffer holds any UDP datagram, because receive drops whatever does not
			// fit the buffer.
			DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
			repository.receive(packet);
			// Decoding only getLength() bytes leaves out the unused zero bytes of the buffer.
			String syslog = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			// The whole packet is passed as the failure message, so a mismatch shows what actually
			// arrived.
			assertTrue(syslog, syslog.startsWith("<85>1 "));
			// Parsing starts at "<AuditMessage" to skip the header text before the XML; if that
			// tag is absent, indexOf gives -1 and substring throws.
			Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(syslog.substring(syslog.indexOf("<AuditMessage")))));
			Element event = first(xml, "EventIdentification");
			assertEquals("0", event.getAttribute("EventOutcomeIndicator"));
			assertEquals("C", event.getAttribute("EventActionCode"));
			assertEquals("110110", first(xml, "EventID").getAttribute("code"));
			assertEquals("ITI-8", first(xml, "EventTypeCode").getAttribute("code"));
			// Three participants are expected: source, destination and EVN-5 user, in that order.
			assertEquals(3, xml.getElementsByTagName("ActiveParticipant").getLength());
			assertEquals("SRCFAC|SRCAPP", first(xml, "ActiveParticipant").getAttribute("UserID"));
			assertEquals("110153", first(xml, "RoleIDCode").getAttribute("code"));
			// item(2) is the third participant in document order, the user taken from EVN-5.
			assertEquals("jdoe", ((Element) xml.getElementsByTagName("ActiveParticipant").item(2)).getAttribute("UserID"));
			Element patient = first(xml, "ParticipantObjectIdentification");
			assertEquals("PAT123^^^HOSP_A&1.2.3&ISO", patient.getAttribute("ParticipantObjectID"));
			assertEquals("1", patient.getAttribute("ParticipantObjectTypeCodeRole"));
			// The second participant object is the transaction, identified by the MSH-10 control
			// ID.
			assertEquals("MSG0001", ((Element) xml.getElementsByTagName("ParticipantObjectIdentification").item(1))
					.getAttribute("ParticipantObjectID"));
		}
	}

	/** A message whose lines are all below the logger's level writes nothing; one above writes all its lines. */
	@Test
	public void logWritesAtLoggersLevel() throws Exception {
		// The logger name also names its file, which is why LogTestLevel.log is read from dir at
		// the end.
		AuditLogger logger = LogFactory.getAuditLogger("LogTestLevel");
		// With INFO as the threshold, FINE lines are below the level and INFO and WARN lines pass.
		logger.setLevel(Level.INFO);
		final List<LogRecord> written = new ArrayList<LogRecord>();
		// Captures every published record in memory; flush and close have nothing to release.
		logger.addHandler(new Handler() {
			public void publish(LogRecord r) {
				written.add(r);
			}

			public void flush() {
			}

			public void close() {
			}
		});

		ArchiveLogMessage below = new ArchiveLogMessage(new Action("HL7 FEED"), "from A", logger);
		below.addFine("fine detail");
		below.log();
		// A message holding only FINE lines publishes no record at all.
		assertTrue(written.isEmpty());

		ArchiveLogMessage above = new ArchiveLogMessage(new Action("HL7 FEED"), "from B", logger);
		above.addInfo("line one");
		above.addFine("fine detail");
		above.addWarn("line two", new IllegalStateException("boom"));
		above.log();
		// The three lines of one message are published together as a single record.
		assertEquals(1, written.size());
		LogEvent event = (LogEvent) written.get(0);
		// The record takes the level of its highest line, here the WARN line, even though the
		// message also holds INFO and FINE lines.
		assertEquals(Level.WARNING, event.getLevel());
		assertEquals("from B", event.getMessage());
		assertTrue(event.getLongMessage().contains("line one"));
		assertTrue(event.getLongMessage().contains("boom"));
		// The long message keeps the INFO and WARN lines and the exception's text but drops the
		// FINE line, which is below the logger's level.
		assertFalse(event.getLongMessage().contains("fine detail"));
		String file = new String(Files.readAllBytes(new File(dir, "LogTestLevel.log").toPath()), StandardCharsets.UTF_8);
		// The file line shows the action name in brackets before the message text; "from A" is
		// absent because its message published nothing.
		assertTrue(file, file.contains("[HL7 FEED] from B") && file.contains("line two") && !file.contains("from A"));
	}

	/**
	 * item(0) is null when the tag is missing, so a caller's getAttribute then throws
	 * NullPointerException and the test fails there.
	 */
	private static Element first(Document xml, String tag) {
		return (Element) xml.getElementsByTagName(tag).item(0);
	}
}
