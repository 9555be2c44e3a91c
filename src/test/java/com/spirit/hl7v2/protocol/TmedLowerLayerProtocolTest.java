package com.spirit.hl7v2.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.uhn.hl7v2.app.Application;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.app.MessageTypeRouter;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;
import com.melvitro.log.base.LogEvent;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;

/**
 * An ADT^A01 sent over a loopback socket from a HAPI Connection with TmedLowerLayerProtocol (as
 * CommonTests.getHL7Connection) to a server built with the HAPI calls of HL7Server.run(); HAPI 2.0 also needs
 * Connection.activate() to start reading, which HL7Server does not call yet.
 */
public class TmedLowerLayerProtocolTest {

	private static final String ADT = "MSH|^~\\&|SENDER|FAC|PIX|FAC|20240101120000||ADT^A01^ADT_A01|MSG0001|P|2.5\r"
			+ "EVN|A01|20240101120000\rPID|||4711^^^HOSP&1.2.3&ISO||Muster^Hans||19700101|M\rPV1||I\r";

	@Test
	public void messageIsAnsweredAndLogged() throws Exception {
		String tmp = Files.createTempDirectory("llp").toString();
		System.setProperty("pix.log.dir", tmp);
		System.setProperty("hapi.home", tmp);
		AuditLogger logger = LogFactory.getAuditLogger("TmedLLPTest");
		List<String> records = new CopyOnWriteArrayList<>();
		logger.addHandler(new Handler() {
			public void publish(LogRecord r) {
				records.add(((LogEvent) r).getLongMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});
		MessageTypeRouter router = new MessageTypeRouter();
		router.registerApplication("ADT", "A01", new Application() {
			public Message processMessage(Message in) {
				try {
					return in.generateACK();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			public boolean canProcess(Message in) {
				return true;
			}
		});

		try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					Socket newSocket = ss.accept();
					TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
					llp.setLogOnRead(new ArchiveLogMessage(new Action("HL7 SERVER"), "Receiving", logger));
					llp.setLogOnWrite(new ArchiveLogMessage(new Action("HL7 SERVER"), "Sending", logger));
					llp.setLogOnExit(true);
					Connection conn = new Connection(new GenericParser(), llp, newSocket);
					conn.getResponder().registerApplication(router);
					conn.activate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();

			TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
			llp.setLogOnExit(false);
			Connection client = new Connection(new GenericParser(), llp, new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort()));
			client.activate();
			Message ack = client.getInitiator().sendAndReceive(new GenericParser().parse(ADT));
			client.close();

			Terser t = new Terser(ack);
			assertEquals("AA", t.get("/MSA-1"));
			assertEquals("MSG0001", t.get("/MSA-2"));
		}
		for (int i = 0; i < 50 && records.size() < 2; i++)
			Thread.sleep(100);
		assertEquals(2, records.size());
		assertTrue(records.toString(), records.stream().anyMatch(r -> r.contains("HL7 read") && r.contains("PID|||4711")));
		assertTrue(records.toString(), records.stream().anyMatch(r -> r.contains("HL7 written") && r.contains("MSA|AA|MSG0001")));
	}
}
