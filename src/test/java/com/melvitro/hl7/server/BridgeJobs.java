package com.melvitro.hl7.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.parser.PipeParser;

import com.melvitro.hl7.util.HL7QueryResult;
import com.melvitro.hl7.util.PixClient;
import com.spirit.hl7v2.protocol.TmedLowerLayerProtocol;
import com.spirit.hl7v3.util.MarshallerProvider;
import com.spirit.hl7v3.ws.common.V3Message;

import java.net.Socket;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.transform.dom.DOMResult;
import javax.xml.xpath.XPathFactory;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the bridges, sent over MLLP to the started program: each case {port, message, what its answer holds (lines),
 * the v3 messages that the stand-in received for it (root element and first patient id)}. The jobs run in order: the
 * queries ask for the patients that the first job fed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BridgeJobs {

	private static final String HIS = "^^^HIS&1.2.3.1&ISO^PI";

	/**
	 * Builds MSH and EVN ended by \n. The event goes into MSH-9-2 and EVN-1, and id becomes the
	 * control id. The answer's MSA-2 echoes that id, which is what expected lines such as
	 * "MSA|AA|M1" rely on.
	 */
	private static String adt(String event, String structure, String id, String segments) {
		return "MSH|^~\\&|HIS|HOSP|PIX|PIX|20250101120000||ADT^" + event + "^" + structure + "|" + id + "|P|2.5\nEVN|" + event
				+ "|20250101120000\n" + segments;
	}

	/**
	 * Same header without EVN, for QBP and QCN messages; type is the full MSH-9 text.
	 */
	private static String qry(String type, String id, String segments) {
		return "MSH|^~\\&|HIS|HOSP|PIX|PIX|20250101120000||" + type + "|" + id + "|P|2.5\n" + segments;
	}

	/**
	 * PID with one HIS id, the name as given (family^given), a fixed birth date and sex F for
	 * every patient built here.
	 */
	private static String pid(String id, String name) {
		return "PID|||" + id + HIS + "||" + name + "||19700101|F\n";
	}

	/** Sends a message (segments ended by \n) to a port; returns the answer the same way. */
	private static String send(int port, String message) throws Exception {
		// A fresh connection per message, closed in finally, so a failed exchange leaves no socket
		// open for the next case.
		Connection c = new Connection(new GenericParser(), new TmedLowerLayerProtocol(), new Socket("localhost", port));
		// activate starts the connection's receiving side; sendAndReceive needs this to get an
		// answer.
		c.activate();
		try {
			// HL7 ends segments with \r, while the case strings use \n. The text is converted both
			// ways around the exchange so expected lines can be matched with contains.
			return new PipeParser().encode(c.getInitiator().sendAndReceive(new PipeParser().parse(message.replace('\n', '\r')))).replace('\r', '\n');
		} finally {
			c.close();
		}
	}

	/** The messages that the stand-in received from the one of a number on: root element and first patient id. */
	private static String received(int from) throws Exception {
		StringBuilder s = new StringBuilder();
		// Starts at from, the list size taken before the send, so messages of earlier cases are
		// skipped; the list is read while the server may still be adding to it.
		for (int i = from; i < BridgeTest.v3.received.size(); i++) {
			V3Message m = BridgeTest.v3.received.get(i);
			DOMResult xml = new DOMResult();
			// Marshals each message to DOM so that one XPath works for every message class.
			MarshallerProvider.getPixManagerMarshaller().marshal(m, xml);
			// local-name() ignores the v3 namespace. The result is the first patient id extension,
			// or an empty string when a message, such as a query or cancel, has none.
			String id = XPathFactory.newInstance().newXPath().evaluate("//*[local-name()='patient']/*[local-name()='id']/@extension", xml.getNode());
			// trim drops the trailing space when id is empty, so a query shows only its root
			// element, e.g. PRPA_IN201309UV02.
			s.append(s.length() == 0 ? "" : ", ").append((m.getClass().getAnnotation(XmlRootElement.class).name() + " " + id).trim());
		}
		return s.toString();
	}

	private static void check(String[][] cases) throws Exception {
		for (String[] c : cases) {
			int before = BridgeTest.v3.received.size();
			String answer = send(Integer.parseInt(c[0]), c[1]);
			// Each expected line must occur somewhere in the answer, in any order; MSA and ERR
			// lines of one case are checked independently.
			for (String line : c[2].split("\n"))
				assertTrue(c[1] + " answered\n" + answer, answer.contains(line));
			// The v3 messages may be recorded after the answer returns. This polls up to 100 times
			// at 100 ms (10 s) until the joined text is at least as long as expected. The exact
			// comparison that follows still fails on extra messages.
			for (int i = 0; i < 100 && received(before).length() < c[3].length(); i++)
				Thread.sleep(100);
			assertEquals(c[1], c[3], received(before));
		}
	}

	@Test
	public void job1PixBridgeFeedsAndChangesPatients() throws Exception {
		// A01, A04, A05 and A28 create B1 to B5 and A08/A31 update. A24, A37, A40, A30, A43 and
		// A47 link, unlink, merge, move and change ids, and A23/A29 delete. B9 was never fed, so
		// its A31 is answered AE with ERR code 204, although the update is still sent on. B1,
		// deleted by A23, is unknown to the A29 that follows.
		check(new String[][] {
			{ "2900", adt("A01", "ADT_A01", "M1", "PID|||B1" + HIS + "~L1^^^LAB&1.2.3.2&ISO^PI||Berg^Berta||19700101|F\nPV1||I\n"), "MSA|AA|M1", "PRPA_IN201301UV02 B1" },
			{ "2900", adt("A04", "ADT_A01", "M2", pid("B2", "Berg^Bruno") + "PV1||O\n"), "MSA|AA|M2", "PRPA_IN201301UV02 B2" },
			{ "2900", adt("A05", "ADT_A05", "M3", pid("B3", "Berg^Bea") + "PV1||I\n"), "MSA|AA|M3", "PRPA_IN201301UV02 B3" },
			{ "2900", adt("A28", "ADT_A05", "M4", pid("B4", "Berg^Boris") + "PV1||N\n"), "MSA|AA|M4", "PRPA_IN201301UV02 B4" },
			{ "2900", adt("A28", "ADT_A05", "M5", pid("B5", "Berg^Bob") + "PV1||N\n"), "MSA|AA|M5", "PRPA_IN201301UV02 B5" },
			{ "2900", adt("A08", "ADT_A01", "M6", pid("B1", "Berg^Bertha") + "PV1||I\n"), "MSA|AA|M6", "PRPA_IN201302UV02 B1" },
			{ "2900", adt("A31", "ADT_A05", "M7", pid("B9", "Berg^Nobody") + "PV1||I\n"),
				"MSA|AE|M7|Unknown patient B9 of 1.2.3.1\nERR|||204^Unknown patient B9 of 1.2.3.1^HL70357|E", "PRPA_IN201302UV02 B9" },
			{ "2900", adt("A24", "ADT_A24", "M8", pid("B1", "Berg^Bertha") + pid("B2", "Berg^Bruno")), "MSA|AA|M8", "PRPA_IN201304UV02 B1" },
			{ "2900", adt("A37", "ADT_A37", "M9", pid("B1", "Berg^Bertha") + pid("B2", "Berg^Bruno")), "MSA|AA|M9", "PRPA_IN201304UV02 B1" },
			{ "2900", adt("A40", "ADT_A39", "M10", pid("B3", "Berg^Bea") + "MRG|B4" + HIS + "\n"), "MSA|AA|M10", "PRPA_IN201304UV02 B3" },
			{ "2900", adt("A30", "ADT_A30", "M11", pid("B3", "Berg^Bea") + "MRG|B5" + HIS + "\n"), "MSA|AA|M11", "PRPA_IN201304UV02 B3" },
			{ "2900", adt("A43", "ADT_A43", "M12", pid("B2", "Berg^Bruno") + "MRG|L1^^^LAB&1.2.3.2&ISO^PI\n"), "MSA|AA|M12", "PRPA_IN201304UV02 B2" },
			{ "2900", adt("A47", "ADT_A30", "M13", pid("B6", "Berg^Bruno") + "MRG|B2" + HIS + "\n"), "MSA|AA|M13", "PRPA_IN201304UV02 B6" },
			{ "2900", adt("A23", "ADT_A21", "M14", pid("B1", "Berg^Bertha") + "PV1||I\n"), "MSA|AA|M14", "PRPA_IN201303UV02 B1" },
			{ "2900", adt("A29", "ADT_A21", "M15", pid("B1", "Berg^Bertha") + "PV1||I\n"), "MSA|AE|M15|Unknown patient B1", "PRPA_IN201303UV02 B1" } });
	}

	@Test
	public void job2PixBridgeQueriesThePatientsFed() throws Exception {
		// PDQ search for family name Berg with a quantity limit of one record per answer (RCP-2
		// 1^RD), so results come one at a time with a DSC continuation.
		String pdq = "QPD|IHE PDQ Query|T4|@PID.5.1.1^Berg\nRCP|I|1^RD\n";
		// Q1 asks for B6, the id A47 gave B2, after A43 had moved L1 onto B2. Q2's B4 was merged
		// into B3 by A40 and is unknown. Only B3 and B6 remain as Bergs: Q3 returns one of two,
		// and Q4's DSC fetches the other as a continuation (QUQI_IN000003UV01). Q6 cancels T5, and
		// Q7's second cancel gets AE.
		check(new String[][] {
			{ "2900", qry("QBP^Q23^QBP_Q21", "Q1", "QPD|IHE PIX Query|T1|B6^^^HIS&1.2.3.1&ISO\nRCP|I\n"),
				"MSA|AA|Q1\nQAK|T1|OK\nPID|||L1^^^&1.2.3.2&ISO^PI", "PRPA_IN201309UV02" },
			{ "2900", qry("QBP^Q23^QBP_Q21", "Q2", "QPD|IHE PIX Query|T2|B4^^^HIS&1.2.3.1&ISO\nRCP|I\n"),
				"MSA|AE|Q2|Unknown patient B4 of 1.2.3.1\nQAK|T2|AE", "PRPA_IN201309UV02" },
			{ "2900", qry("QBP^Q22^QBP_Q21", "Q3", pdq), "MSA|AA|Q3\nQAK|T4|OK||2|1|1\nPID|1||B3^^^&1.2.3.1&ISO^PI||Berg^Bea\nDSC|T4|I",
				"PRPA_IN201305UV02" },
			{ "2900", qry("QBP^Q22^QBP_Q21", "Q4", pdq + "DSC|T4|I\n"), "MSA|AA|Q4\nQAK|T4|OK||1|1|0\nPID|1||B6^^^&1.2.3.1&ISO^PI~L1",
				"QUQI_IN000003UV01" },
			{ "2900", qry("QBP^Q22^QBP_Q21", "Q5", "QPD|IHE PDQ Query|T5|@PID.5.1.1^Be*\nRCP|I|1^RD\n"), "QAK|T5|OK||2|1|1\nDSC|T5|I",
				"PRPA_IN201305UV02" },
			{ "2900", qry("QCN^J01^QCN_J01", "Q6", "QID|T5|IHE PDQ Query\n"), "ACK^J01\nMSA|AA|Q6", "QUQI_IN000003UV01_Cancel" },
			{ "2900", qry("QCN^J01^QCN_J01", "Q7", "QID|T5|IHE PDQ Query\n"), "MSA|AE|Q7|Unknown query T5", "QUQI_IN000003UV01_Cancel" } });
	}

	@Test
	public void job3BridgeUpdateListenerNotifiesThePixConsumer() throws Exception {
		// An A31 to port 2902 reaches the v3 side as one PRPA_IN201302UV02 for B3.
		check(new String[][] { { "2902", adt("A31", "ADT_A05", "U1", pid("B3", "Berg^Bea") + "PV1||I\n"), "MSA|AA|U1", "PRPA_IN201302UV02 B3" } });
	}

	@Test
	public void job4PixUpdateV3ListenerNotifiesThePixConsumer() throws Exception {
		// The same A31 to port 2381 gives the same single v3 message.
		check(new String[][] { { "2381", adt("A31", "ADT_A05", "U2", pid("B3", "Berg^Bea") + "PV1||I\n"), "MSA|AA|U2", "PRPA_IN201302UV02 B3" } });
	}

	@Test
	public void job5PamBridgeSendsEncounters() throws Exception {
		// P1 and P2 are reused by many cases below, so later cases depend on their earlier state.
		String p1 = pid("P1", "Pam^Paul"), p2 = pid("P2", "Pam^Petra");
		// Port 4500 may send a patient message and an encounter message for one event, listed in
		// arrival order. For example, A01 for P1 gives PRPA_IN201301UV02 then PRPA_IN402001UV02.
		// A38, A02, A12, A03, A13 and A11 send only an encounter message, and A28/A31 with patient
		// class N only a patient message.
		check(new String[][] {
			{ "4500", adt("A01", "ADT_A01", "E1", p1 + "PV1||I|W1\n"), "MSA|AA|E1", "PRPA_IN201301UV02 P1, PRPA_IN402001UV02 P1" },
			{ "4500", adt("A04", "ADT_A01", "E2", p2 + "PV1||O|A1\n"), "MSA|AA|E2", "PRPA_IN201301UV02 P2, PRPA_IN401001UV02 P2" },
			{ "4500", adt("A05", "ADT_A05", "E3", pid("P4", "Pam^Pia") + "PV1||I|W2\n"), "MSA|AA|E3", "PRPA_IN201301UV02 P4, PRPA_IN412001UV02 P4" },
			{ "4500", adt("A38", "ADT_A38", "E4", pid("P4", "Pam^Pia") + "PV1||I|W2\n"), "MSA|AA|E4", "PRSC_IN020101UV01 P4" },
			{ "4500", adt("A02", "ADT_A02", "E5", p1 + "PV1||I|W3\n"), "MSA|AA|E5", "PRPA_IN302011UV02 P1" },
			{ "4500", adt("A12", "ADT_A12", "E6", p1 + "PV1||I|W1\n"), "MSA|AA|E6", "PRPA_IN302012UV02 P1" },
			{ "4500", adt("A03", "ADT_A03", "E7", p1 + "PV1||I|W1\n"), "MSA|AA|E7", "PRPA_IN402003UV02 P1" },
			{ "4500", adt("A13", "ADT_A01", "E8", p1 + "PV1||I|W1\n"), "MSA|AA|E8", "PRPA_IN402007UV02 P1" },
			{ "4500", adt("A11", "ADT_A09", "E9", p1 + "PV1||I|W1\n"), "MSA|AA|E9", "PRPA_IN402006UV02 P1" },
			{ "4500", adt("A06", "ADT_A06", "E10", p2 + "PV1||I|W5\n"), "MSA|AA|E10", "PRPA_IN401003UV02 P2, PRPA_IN402001UV02 P2" },
			{ "4500", adt("A07", "ADT_A06", "E11", p2 + "PV1||O|A1\n"), "MSA|AA|E11", "PRPA_IN402003UV02 P2, PRPA_IN401001UV02 P2" },
			{ "4500", adt("A08", "ADT_A01", "E12", pid("P1", "Pam^Paula") + "PV1||I|W1\n"), "MSA|AA|E12", "PRPA_IN201302UV02 P1, PRPA_IN402001UV02 P1" },
			{ "4500", adt("A28", "ADT_A05", "E13", pid("P3", "Pam^Peter") + "PV1||N\n"), "MSA|AA|E13", "PRPA_IN201301UV02 P3" },
			{ "4500", adt("A31", "ADT_A05", "E14", pid("P3", "Pam^Pete") + "PV1||N\n"), "MSA|AA|E14", "PRPA_IN201302UV02 P3" },
			{ "4500", adt("A24", "ADT_A24", "E15", p1 + p2), "MSA|AA|E15", "PRPA_IN201304UV02 P1" },
			{ "4500", adt("A37", "ADT_A37", "E16", p1 + p2), "MSA|AA|E16", "PRPA_IN201304UV02 P1" },
			{ "4500", adt("A40", "ADT_A39", "E17", p2 + "MRG|P3" + HIS + "\n"), "MSA|AA|E17", "PRPA_IN201304UV02 P2" },
			{ "4500", adt("A47", "ADT_A30", "E18", pid("P9", "Pam^Paula") + "MRG|P1" + HIS + "\n"), "MSA|AA|E18",
				"PRPA_IN201301UV02 P9, PRPA_IN201304UV02 P9" },
			// pre-registration: fed to the PIX Manager, no encounter sent
			{ "4500", adt("A01", "ADT_A01", "E19", pid("P5", "Pam^Pia") + "PV1||P\n"), "MSA|AA|E19", "PRPA_IN201301UV02 P5" } });
	}

	@Test
	public void job6PixClientQueriesAV3PixManager() throws Exception {
		// Feeds B7 with a second id, L7 in LAB, so the v3 PIX query below has a cross-reference to
		// return.
		check(new String[][] { { "2900", adt("A01", "ADT_A01", "M16", "PID|||B7" + HIS + "~L7^^^LAB&1.2.3.2&ISO^PI||Berg^Bert||19700101|M\nPV1||I\n"),
			"MSA|AA|M16", "PRPA_IN201301UV02 B7" } });
		int before = BridgeTest.v3.received.size();
		// Queries the v3 PIX URL for B7 in HIS. The result holds the v2 query it built (getMsgOut)
		// and the v2 answer (getMsgIn).
		HL7QueryResult r = PixClient.queryv3("http://localhost:8080/HL7V3/pix/SpiritPIXManager", "B7", "HIS", "1.2.3.1", "HIS", "HOSP", "PIX", "PIX", null);
		String answer = new PipeParser().encode(r.getMsgIn());
		// (?s) is needed because PipeParser output separates segments with \r. The pattern accepts
		// QAK with any query tag as long as its status is OK.
		assertTrue(answer, answer.contains("|RSP^K23") && answer.matches("(?s).*\rQAK\\|[^|]*\\|OK.*") && answer.contains("PID|||L7^^^&1.2.3.2&ISO^PI"));
		assertTrue(new PipeParser().encode(r.getMsgOut()).contains("|QBP^Q23^QBP_Q21|"));
		// One v3 query, with no patient id, must already be recorded when queryv3 returns; there
		// is no polling here.
		assertEquals("PRPA_IN201309UV02", received(before));
	}
}
