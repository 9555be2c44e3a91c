/*
 * Drives the running PIX Manager over the HL7 connection that CommonTests supplies, which is
 * opened before each test and closed after it. Each test sends ADT messages, built from a fixed
 * MSH/EVN header plus PID, MRG or PV1 segments, and checks the MSA acknowledgement code. It then
 * checks the stored patients, found by their demographics, along with link groups and audit
 * records. One test calls MatchAndLink directly with the device configuration to read the link ids
 * before and after matching. The start-audit assertion reads PixManagerTest.started and listening,
 * so it needs that suite's start to have run.
 */
package com.melvitro.hl7.server;

import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.MatchAndLink;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.matching.MatchingPatients;
import com.melvitro.hl7.test.CommonTests;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.LogFactory;
import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.manager.HL7DeviceManager;

import java.util.Date;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/** Jobs of the PIX Manager that the project's own cases do not cover, sent over MLLP to the started program. */
public class PixManagerJobs {

	/**
	 * A fresh connection per test, set in connect() and released in close().
	 */
	private Connection hl7conn;

	@Before
	public void connect() throws Exception {
		hl7conn = CommonTests.getHL7Connection();
	}

	@After
	public void close() {
		hl7conn.close();
	}

	/**
	 * The event goes into MSH-9 and prefixes MSH-10, with System.nanoTime() making each control id
	 * distinct: send("A28", "ADT_A05", p) gives ADT^A28^ADT_A05 and an id such as A28123456789.
	 * Segments must each end in \r; PipeParser parses the whole text locally before sendAndReceive
	 * blocks for the reply.
	 */
	private Message send(String event, String structure, String segments) throws Exception {
		String msh = "MSH|^~\\&|TEST|TESTFAC|PIX|PIX|20250101120000||ADT^" + event + "^" + structure + "|" + event
				+ System.nanoTime() + "|P|2.5\rEVN|" + event + "|20250101120000\r";
		return hl7conn.getInitiator().sendAndReceive(new PipeParser().parse(msh + segments));
	}

	/**
	 * Puts the id in PID-3 with the given assigning authority and identifier type PI, and the name
	 * in PID-5. Birthdate 19700101 and sex M are fixed, so two calls with the same name differ
	 * only by id and domain.
	 */
	private static String pid(String id, String domain, String name) {
		return "PID|||" + id + "^^^" + domain + "^PI||" + name + "||19700101|M\r";
	}

	/** The patient of a PID as CommonTests looks it up: by its demographics. */
	private static PixPatientDto patient(String pid) throws Exception {
		// The bare MSH exists only so the mapper has a header segment; the patient's fields come
		// from the PID alone.
		Message m = new PipeParser().parse("MSH|^~\\&|||||||ADT^A04^ADT_A01|1|P|2.5\r" + pid);
		return HL72DTO.mapPID2PixPatient((Segment) m.get("MSH"), (Segment) m.get("PID"));
	}

	private static String ack(Message m) throws Exception {
		// Field 1, repetition 0, component 1, subcomponent 1: MSA-1, the acknowledgement code such
		// as AA or AE.
		return Terser.get((Segment) m.get("MSA"), 1, 0, 1, 1);
	}

	@Test
	public void feedOfAKnownIdDoesNotInsertTwice() throws Exception {
		Date before = new Date();
		String pid = pid("J1", "&1.2.40.0.10.1.4.1.1&ISO", "Feed^Anna");
		// The same PID is sent as A04 and then as A01; both must be accepted, and the id stays J1.
		Assert.assertEquals("AA", ack(send("A04", "ADT_A01", pid)));
		Assert.assertEquals("AA", ack(send("A01", "ADT_A01", pid)));
		Assert.assertEquals("J1", CommonTests.retrievePixPatient(patient(pid)).getPix().get(0).getPatientID());
		Assert.assertNotNull("feed audited", CommonTests.retrieveAudit("C", before, new Date()));
		// The window from started to listening is the one in which PixManagerTest waited for the
		// start audit.
		Assert.assertEquals("start audited", "110100", CommonTests.retrieveAudit("E", PixManagerTest.started, PixManagerTest.listening).getEventID());
	}

	@Test
	public void deleteRemovesThePatient() throws Exception {
		String dora = pid("D1", "&1.2.40.0.10.1.4.1.1&ISO", "Delete^Dora");
		String dirk = pid("D2", "&1.2.40.0.10.1.4.1.1&ISO", "Delete^Dirk");
		send("A28", "ADT_A05", dora);
		send("A28", "ADT_A05", dirk);
		Assert.assertTrue(CommonTests.patientExists(patient(dora)));
		// Dora is removed by A23 and Dirk by A29; both events must lead to deletion.
		Assert.assertEquals("AA", ack(send("A23", "ADT_A21", dora)));
		Assert.assertEquals("AA", ack(send("A29", "ADT_A21", dirk)));
		Assert.assertFalse(CommonTests.patientExists(patient(dora)));
		Assert.assertFalse(CommonTests.patientExists(patient(dirk)));
		// A second A23 for the already deleted Dora must be refused with AE.
		Assert.assertEquals("AE", ack(send("A23", "ADT_A21", dora)));
	}

	@Test
	public void updateNotificationLinksLocalPatients() throws Exception {
		String nora = pid("N1", "&1.2.40.0.10.1.6.1.1.1.377.1.1.3.1&ISO", "Notified^Nora");
		String nils = pid("N2", "&1.2.40.0.10.1.6.1.1.1.382.1.1.3.1&ISO", "Other^Nils");
		send("A28", "ADT_A05", nora);
		send("A28", "ADT_A05", nils);
		Assert.assertFalse(CommonTests.areInTheSameLinkGroup(CommonTests.retrievePixPatient(patient(nora)),
				CommonTests.retrievePixPatient(patient(nils))));
		// A separate connection that close() does not cover, so it is closed explicitly below.
		Connection notification = CommonTests.getHL7ConnectionNotification();
		// PID-3 repeats both ids, and the name is left empty; the A31 alone must put Nora and Nils
		// into one link group.
		Message ack = notification.getInitiator().sendAndReceive(new PipeParser().parse("MSH|^~\\&|PIX2|FAC2|PIX|PIX|20250101120000||"
				+ "ADT^A31^ADT_A05|N" + System.nanoTime() + "|P|2.5\rEVN|A31|20250101120000\rPID|||N1^^^&1.2.40.0.10.1.6.1.1.1.377.1.1.3.1&ISO^PI"
				+ "~N2^^^&1.2.40.0.10.1.6.1.1.1.382.1.1.3.1&ISO^PI||~\rPV1||N\r"));
		notification.close();
		Assert.assertEquals("AA", ack(ack));
		Assert.assertTrue(CommonTests.areInTheSameLinkGroup(CommonTests.retrievePixPatient(patient(nora)),
				CommonTests.retrievePixPatient(patient(nils))));
	}

	@Test
	public void feedFindsPatientsBornTheSameDayAtAnyHour() throws Exception {
		// Same name, domains differing, birth times 09:00 and 14:30 on the same day.
		String morning = "PID|||H1^^^&1.2.40.0.10.1.6.1.1.1.377.1.1.3.1&ISO^PI||Hour^Hanna||197001010900|F\r";
		String afternoon = "PID|||H2^^^&1.2.40.0.10.1.6.1.1.1.382.1.1.3.1&ISO^PI||Hour^Hanna||197001011430|F\r";
		send("A28", "ADT_A05", morning);
		Assert.assertEquals("AA", ack(send("A28", "ADT_A05", afternoon)));
		// without a social security number they differ by its weight, 15: potential duplicates
		Assert.assertTrue(CommonTests.checkifPotentialDuplicateExists(CommonTests.retrievePixPatient(patient(afternoon)),
				CommonTests.retrievePixPatient(patient(morning))));
	}

	@Test
	public void updateThatMovesAPatientNamesTheGroupItLeft() throws Exception {
		// Appended after the PI id, it becomes a second PID-3 repetition of type SS, and its
		// trailing || leaves PID-4 empty so the name lands in PID-5.
		String ssn = "~G333^^^&1.2.40.0.10.1.4.1.1&ISO^SS||";
		String gina = "PID|||G1^^^&1.2.40.0.10.1.6.1.1.1.377.1.1.3.1&ISO^PI" + ssn + "Group^Gina||19600101|F\r";
		String olga = "PID|||G3^^^&1.2.40.0.10.1.6.1.1.1.400.1.1.3.1&ISO^PI" + ssn + "Other^Olga||19610202|F\r";
		send("A28", "ADT_A05", gina);
		// G2 repeats Gina's name, birthdate and social security number in another domain,
		// differing only in sex.
		send("A28", "ADT_A05", "PID|||G2^^^&1.2.40.0.10.1.6.1.1.1.382.1.1.3.1&ISO^PI" + ssn + "Group^Gina||19600101|M\r");
		send("A28", "ADT_A05", olga);
		// Gina with Olga's demographics, as an update hands her to the match and link
		PixPatientDto moving = CommonTests.retrievePixPatient(CommonTests.retrievePixPatient(patient(gina)).getPk());
		PixPatientDto target = CommonTests.retrievePixPatient(patient(olga));
		HL7Device device = new HL7DeviceManager().getDeviceForName("SpiritPIXManager");
		String linkDomain = device.getPixExtension().getPixLinkDomainTranslated();
		// Gina's link id before she changes, read from the link domain of the device
		// configuration.
		String left = CommonUtils.extractLinkID(moving.getPix(), linkDomain);
		moving.setFamilyName("Other");
		moving.setGivenName("Olga");
		moving.setBirthdate(target.getBirthdate());
		PatientID id = null;
		// If no PIX entry has G1, id stays null.
		for (PixDto pix : moving.getPix())
			if ("G1".equals(pix.getPatientID()))
				id = CommonUtils.mapPixDto2PatientID(pix);
		MatchingPatients moved = new MatchAndLink(moving, id, device,
				new ArchiveLogMessage(new Action("TEST"), null, LogFactory.getAuditLogger("PixManagerJobs")), true, false).execute();
		// After matching she must carry Olga's link id, while the id before matching must be the
		// one she left.
		Assert.assertEquals(CommonUtils.extractLinkID(target.getPix(), linkDomain), moved.getLinkIDAfterMatching());
		Assert.assertEquals(left, moved.getLinkIDBeforeMatching());
	}

	@Test
	public void mergeAuditsTheDonorUnderItsOwnId() throws Exception {
		String survivor = pid("M1", "&1.2.40.0.10.1.4.1.1&ISO", "Merge^Max");
		send("A28", "ADT_A05", survivor);
		send("A28", "ADT_A05", pid("M2", "&1.2.40.0.10.1.4.1.1&ISO", "Merged^Moritz"));
		Date before = new Date();
		// MRG-1 names M2 as the donor merged into M1.
		Assert.assertEquals("AA", ack(send("A40", "ADT_A39", survivor + "MRG|M2^^^&1.2.40.0.10.1.4.1.1&ISO^PI\r")));
		// The delete audit must identify the donor M2, not the survivor.
		Assert.assertTrue(CommonTests.retrieveAudit("D", before, new Date()).getMessage().contains("ParticipantObjectID=\"M2^^^"));
	}

	@Test
	public void feedOfAnUnknownDomainIsAnErrorOnPid3() throws Exception {
		// Namespace NOWHERE is not among the identity sources PixManagerTest configures.
		String pid = pid("U1", "NOWHERE&9.9.9&ISO", "Unknown^Udo");
		Message ack = send("A28", "ADT_A05", pid);
		Assert.assertEquals("AE", ack(ack));
		// The first two components of ERR-1 must name segment PID and 3.
		Assert.assertEquals("PID", Terser.get((Segment) ack.get("ERR"), 1, 0, 1, 1));
		Assert.assertEquals("3", Terser.get((Segment) ack.get("ERR"), 1, 0, 2, 1));
		Assert.assertFalse(CommonTests.patientExists(patient(pid)));
	}
}
