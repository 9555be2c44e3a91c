/*
 * Runs a PIX patient-identity scenario end to end by sending ten HL7 feed messages in a fixed
 * order over the connection inherited from Case_General. After each feed the test pauses, checks
 * the reply against the request, reloads the affected patients from the database and asserts their
 * dominance flags, link-group membership and updated fields. Every step relies on the database
 * state left by the steps before it, so feeds cannot be reordered, removed or run alone without
 * changing what later assertions expect. Patients created by A28 feeds are first located through a
 * PixPatientDto mapped from the sent MSH and PID segments, and from then on they are re-read by
 * primary key.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.test.feeds.FD001_A28_Patient_AA_K377;
import com.melvitro.hl7.test.feeds.FD002_A28_Patient_BB_K382_link;
import com.melvitro.hl7.test.feeds.FD003_A31_Patient_AA_K377;
import com.melvitro.hl7.test.feeds.FD004_A31_Patient_BB_K382_unlink;
import com.melvitro.hl7.test.feeds.FD005_A28_Patient_BB2_K377_duplicate;
import com.melvitro.hl7.test.feeds.FD006_A28_Patient_BB2_K382_duplicate_reviewlist;
import com.melvitro.hl7.test.feeds.FD007_A31_Patient_BB_K382_relink;
import com.melvitro.hl7.test.feeds.FD008_A31_Patient_AA_K377;
import com.melvitro.hl7.test.feeds.FD0091_A31_Patient_BB_K382_unlink;
import com.melvitro.hl7.test.feeds.FD009_A31_Patient_BB_K382;

import java.text.SimpleDateFormat;

import org.junit.Assert;
import org.junit.Test;

public class PIX_Case01_FEED extends Case_General {

	/**
	 * One test method holds the whole sequence, so the first failed assertion or exception stops
	 * every later feed from being sent.
	 */
	@Test
	public void test() throws Exception {
		
		Message outbound = FD001_A28_Patient_AA_K377.getMessage();
		// The reply is the acknowledgement returned for this message; ValidateInOut compares it
		// with the sent message once the pause has passed.
		Message inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		// The pause comes before any database read, giving the receiving side
		// TIMEOUT_BETWEEN_FEEDS milliseconds to process the feed before its records are queried.
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		// The sent segments are mapped back to a DTO, which serves both as the lookup key for the
		// stored patient and as the expected identifier list.
		PixPatientDto patientAA = HL72DTO.mapPID2PixPatient( (Segment)outbound.get("MSH"), (Segment)outbound.get("PID") );
		PixPatientDto patientInDbAA = CommonTests.retrievePixPatient(patientAA);
		// The identifiers that were sent must match those stored for the patient that was found.
		CommonTests.checkPixs(patientAA.getPix(), patientInDbAA.getPix());

		outbound = FD002_A28_Patient_BB_K382_link.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		PixPatientDto patientBB = HL72DTO.mapPID2PixPatient( (Segment)outbound.get("MSH"), (Segment)outbound.get("PID") );
		PixPatientDto patientInDbBB = CommonTests.retrievePixPatient(patientBB);
		CommonTests.checkPixs(patientBB.getPix(), patientInDbBB.getPix());
		// AA is reloaded by key because the earlier DTO is a snapshot, and the BB link feed is
		// expected to change AA's stored dominance.
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		// After the link feed the newer BB record leads the group and AA sits under it.
		Assert.assertTrue("Patient BB should be dominant", patientInDbBB.isDominant());
		Assert.assertFalse("Patient AA shouldn't be dominant", patientInDbAA.isDominant());
		Assert.assertTrue("Patients AA and BB should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB));
		
		outbound = FD003_A31_Patient_AA_K377.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		// Both records are reloaded because the A31 update for AA is expected to move dominance
		// from BB back to AA while keeping the link.
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		Assert.assertFalse("Patient BB shouldn't be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("Patient AA should be dominant", patientInDbAA.isDominant());
		Assert.assertTrue("Patients AA and BB Should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB));
		Assert.assertEquals("Patient AA's Address not Updated", "Biebergasse 1", patientInDbAA.getStreetAddress());

		outbound = FD004_A31_Patient_BB_K382_unlink.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		// The unlink feed must leave both records dominant in separate groups and must also update
		// BB's birth date and SS-type identifier.
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		Assert.assertTrue("Patient BB should be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("Patient AA should be dominant", patientInDbAA.isDominant());
		Assert.assertFalse("Patients AA and BB are Linked but they shouldn't", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB));
		// The expected date is parsed from yyyyMMdd text, so it holds midnight in the default time
		// zone, and the stored birth date must equal it exactly.
		Assert.assertEquals("Patient BB's BirthDate is not Updated", new SimpleDateFormat("yyyyMMdd").parse("19680223"), patientInDbBB.getBirthdate());
		Assert.assertEquals("Patient BB's SSN is not Updated", "2347230268", CommonUtils.extractIDOfType(patientInDbBB.getPix(), "SS"));

		outbound = FD005_A28_Patient_BB2_K377_duplicate.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		// BB2 is a new record that carries the same identifier suffix as AA in its feed name; the
		// checks expect it to become dominant with BB linked under it.
		PixPatientDto patientBB2 = HL72DTO.mapPID2PixPatient( (Segment)outbound.get("MSH"), (Segment)outbound.get("PID") );
		PixPatientDto patientInDbBB2 = CommonTests.retrievePixPatient(patientBB2);
		CommonTests.checkPixs(patientBB2.getPix(), patientInDbBB2.getPix());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		Assert.assertFalse("Patient BB shouldn't be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("Patient BB2 should be dominant", patientInDbBB2.isDominant());
		Assert.assertTrue("Patients BB and BB2 should be linked", CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbBB2));

		outbound = FD006_A28_Patient_BB2_K382_duplicate_reviewlist.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		// The BB3 feed creates another record, but the checks expect it to stay alone: dominant
		// and linked to neither BB nor BB2.
		PixPatientDto patientBB3 = HL72DTO.mapPID2PixPatient( (Segment)outbound.get("MSH"), (Segment)outbound.get("PID") );
		PixPatientDto patientInDbBB3 = CommonTests.retrievePixPatient(patientBB3);
		CommonTests.checkPixs(patientBB3.getPix(), patientInDbBB3.getPix());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		patientInDbBB2 = CommonTests.retrievePixPatient(patientInDbBB2.getPk());
		Assert.assertFalse("Patient BB shouldn't be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("Patient BB2 should be dominant", patientInDbBB2.isDominant());
		Assert.assertTrue("Patient BB3 should be dominant", patientInDbBB3.isDominant());
		Assert.assertFalse("Patients BB and BB3 are Linked but they shouldn't", CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbBB3));
		Assert.assertFalse("Patients BB2 and BB3 are Linked but they shouldn't", CommonTests.areInTheSameLinkGroup(patientInDbBB2, patientInDbBB3));

		outbound = FD007_A31_Patient_BB_K382_relink.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		// All four records are reloaded because the relink feed may change any group; the six link
		// checks that follow cover every pair among them.
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		patientInDbBB2 = CommonTests.retrievePixPatient(patientInDbBB2.getPk());
		patientInDbBB3 = CommonTests.retrievePixPatient(patientInDbBB3.getPk());
		// Only AA is expected to lose dominance here, since BB leads the restored AA–BB group
		// while BB2 and BB3 each stay alone.
		Assert.assertFalse("Patient AA shouldn't be dominant", patientInDbAA.isDominant());
		Assert.assertTrue("Patient BB should be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("Patient BB2 should be dominant", patientInDbBB2.isDominant());
		Assert.assertTrue("Patient BB3 should be dominant", patientInDbBB3.isDominant());
		Assert.assertTrue("Patients AA and BB should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB));
		Assert.assertFalse("Patients AA and BB2 are Linked but they shouldn't", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB2));
		Assert.assertFalse("Patients AA and BB3 are Linked but they shouldn't", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB3));
		// BB and BB2 are expected to be apart at this point, although the last step expects them
		// to be linked again.
		Assert.assertFalse("Patients BB and BB2 are Linked but they shouldn't", CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbBB2));
		Assert.assertFalse("Patients BB and BB3 are Linked but they shouldn't", CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbBB3));
		Assert.assertFalse("Patients BB2 and BB3 are Linked but they shouldn't", CommonTests.areInTheSameLinkGroup(patientInDbBB2, patientInDbBB3));

		outbound = FD008_A31_Patient_AA_K377.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		// A further A31 update for AA is expected to make AA lead the group again without breaking
		// the link.
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		Assert.assertTrue("Patient AA should be dominant", patientInDbAA.isDominant());
		Assert.assertFalse("Patient BB shouldn't be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("Patients AA and BB should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB));
		
		outbound = FD009_A31_Patient_BB_K382.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		// An A31 update for BB without unlinking is expected to hand dominance back to BB while
		// both stay linked.
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		Assert.assertFalse("Patient AA shouldn't be dominant", patientInDbAA.isDominant());
		Assert.assertTrue("Patient BB should be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("Patients AA and BB should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB));
		
		outbound = FD0091_A31_Patient_BB_K382_unlink.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		// BB2 is reloaded only for the last link check, which expects BB to be grouped with BB2
		// once it is unlinked from AA.
		patientInDbBB2 = CommonTests.retrievePixPatient(patientInDbBB2.getPk());
		Assert.assertTrue("Patient AA should be dominant", patientInDbAA.isDominant());
		Assert.assertTrue("Patient BB should be dominant", patientInDbBB.isDominant());
		Assert.assertFalse("Patients AA and BB are Linked but they shouldn't", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB));
		Assert.assertTrue("Patients BB and BB2 should be linked", CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbBB2));
		// Birth date and SS identifier must again show the values the first unlink feed set, so
		// the later updates to BB must not have changed them.
		Assert.assertEquals("Patient BB's BirthDate is not Updated", new SimpleDateFormat("yyyyMMdd").parse("19680223"), patientInDbBB.getBirthdate());
		Assert.assertEquals("Patient BB's SSN is not Updated", "2347230268", CommonUtils.extractIDOfType(patientInDbBB.getPix(), "SS"));

	}
}
