/*
 * Feeds patients with A28 in the SVNR domain, then sends PIX and PDQ queries over CommonTests'
 * connection and reads MSA, QAK, ERR, DSC and PID fields with Terser. Each test opens and closes
 * its own connection, and control ids carry nanoTime so that sends differ.
 */
package com.melvitro.hl7.server;

import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.hl7.test.CommonTests;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/** PIX (QBP^Q23) and PDQ (QBP^Q22) queries of the started program: error answers and continuation. */
public class QueryJobs {

	/**
	 * Authority text with no namespace, one of the domains PixManagerTest configures; it is
	 * appended after an id and ^^^.
	 */
	private static final String SVNR = "&1.2.40.0.10.1.4.1.1&ISO";

	private Connection hl7conn;

	@Before
	public void connect() throws Exception {
		hl7conn = CommonTests.getHL7Connection();
	}

	@After
	public void close() {
		hl7conn.close();
	}

	private Message send(String type, String segments) throws Exception {
		String msh = "MSH|^~\\&|TEST|TESTFAC|PIX|PIX|20250101120000||" + type + "|M" + System.nanoTime() + "|P|2.5\r";
		return hl7conn.getInitiator().sendAndReceive(new PipeParser().parse(msh + segments));
	}

	private void feed(String id, String name) throws Exception {
		send("ADT^A28^ADT_A05", "EVN|A28|20250101120000\rPID|||" + id + "^^^" + SVNR + "^PI||" + name + "||19800101|F\r");
	}

	/**
	 * Reads repetition 0 at the given component, subcomponent 1; Terser returns null for an empty
	 * value, which the missing-DSC check relies on.
	 */
	private static String get(Message m, String segment, int field, int component) throws Exception {
		return Terser.get((Segment) m.get(segment), field, 0, component, 1);
	}

	@Test
	public void pixQueryErrorsNameTheirQpdField() throws Exception {
		feed("Q1", "Query^Quinn");
		Message known = send("QBP^Q23^QBP_Q21", "QPD|IHE PIX Query|T1|Q1^^^" + SVNR + "\rRCP|I\r");
		Assert.assertEquals("AA", get(known, "MSA", 1, 1));
		Message unknownId = send("QBP^Q23^QBP_Q21", "QPD|IHE PIX Query|T2|NOBODY^^^" + SVNR + "\rRCP|I\r");
		Assert.assertEquals("AE", get(unknownId, "MSA", 1, 1));
		// ERR-2 locates the error: component 1 is the segment, 3 the field, 4 the field repetition
		// and 5 the component. An unknown id is placed at component 1.
		Assert.assertEquals("QPD", get(unknownId, "ERR", 2, 1));
		Assert.assertEquals("1", get(unknownId, "ERR", 2, 5));
		Message unknownDomain = send("QBP^Q23^QBP_Q21", "QPD|IHE PIX Query|T3|Q1^^^&9.9.9&ISO\rRCP|I\r");
		Assert.assertEquals("AE", get(unknownDomain, "MSA", 1, 1));
		Assert.assertEquals("QPD", get(unknownDomain, "ERR", 2, 1));
		Message unknownWanted = send("QBP^Q23^QBP_Q21", "QPD|IHE PIX Query|T4|Q1^^^" + SVNR + "|^^^&9.9.9&ISO\rRCP|I\r");
		Assert.assertEquals("AE", get(unknownWanted, "MSA", 1, 1));
		// An unknown wanted domain is located at QPD field 4.
		Assert.assertEquals("4", get(unknownWanted, "ERR", 2, 3));
		Message twoUnknownWanted = send("QBP^Q23^QBP_Q21", "QPD|IHE PIX Query|T6|Q1^^^" + SVNR + "|^^^&9.9.9&ISO~^^^&8.8.8&ISO\rRCP|I\r");
		// Two unknown wanted domains give two ERR-2 repetitions, with field repetitions 1 and 2 in
		// the order the domains were sent.
		Assert.assertEquals("1", Terser.get((Segment) twoUnknownWanted.get("ERR"), 2, 0, 4, 1));
		Assert.assertEquals("2", Terser.get((Segment) twoUnknownWanted.get("ERR"), 2, 1, 4, 1));
	}

	@Test
	public void pixQueryTellsIdsApartByCase() throws Exception {
		String other = "^^^&1.2.40.0.10.1.6.1.1.1.377.1.1.3.1&ISO^PI";
		// CASE1 and case1 differ only in letter case. Each has a second id in another domain, X1
		// and X2, so the lower-case query must return X2.
		send("ADT^A28^ADT_A05", "EVN|A28|20250101120000\rPID|||CASE1^^^" + SVNR + "^PI~X1" + other + "||Upper^Ulf||19800101|M\r");
		send("ADT^A28^ADT_A05", "EVN|A28|20250101120000\rPID|||case1^^^" + SVNR + "^PI~X2" + other + "||Lower^Lars||19800101|M\r");
		Message lower = send("QBP^Q23^QBP_Q21", "QPD|IHE PIX Query|T7|case1^^^" + SVNR + "\rRCP|I\r");
		Assert.assertEquals("X2", new Terser(lower).get("/QUERY_RESPONSE/PID-3-1"));
	}

	@Test
	public void pdqQueryIsContinued() throws Exception {
		feed("P1", "Paged^Paula");
		feed("P2", "Paged^Petra");
		feed("P3", "Paged^Pia");
		String qpd = "QPD|IHE PDQ Query|T5|@PID.5.1.1^Paged\r";
		// Three Paged patients and a limit of 2 per answer give a hit count of 3 in QAK-4 and a
		// continuation pointer of 2 in DSC-1.
		Message first = send("QBP^Q22^QBP_Q21", qpd + "RCP|I|2^RD\r");
		Assert.assertEquals("AA", get(first, "MSA", 1, 1));
		Assert.assertEquals("3", get(first, "QAK", 4, 1));
		Assert.assertEquals("2", get(first, "DSC", 1, 1));
		Message rest = send("QBP^Q22^QBP_Q21", qpd + "RCP|I|2^RD\rDSC|2|I\r");
		Assert.assertEquals("1", get(rest, "QAK", 5, 1));
		Assert.assertNull(get(rest, "DSC", 1, 1));
	}
}
