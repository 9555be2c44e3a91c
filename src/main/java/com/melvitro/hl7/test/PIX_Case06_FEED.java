/*
 * Drives a patient-identity receiver through an HL7 feed sequence and checks the stored state
 * after each message: three A28 registrations, then three A31 updates of the second patient. Every
 * step sends one message over the inherited hl7conn, pauses for TIMEOUT_BETWEEN_FEEDS, and checks
 * the reply with ValidateInOut. It then maps the sent MSH and PID into a PixPatientDto, compares
 * it with the stored record through CommonTests, and asserts dominance, link-group and
 * duplicate-list state. Each step depends on the store state left by the one before, so the feeds
 * must run in this order.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.test.feeds.FD055_A28_00210721521_K382;
import com.melvitro.hl7.test.feeds.FD056_A28_102260607_K377;
import com.melvitro.hl7.test.feeds.FD057_A28_00400ELL_K400;
import com.melvitro.hl7.test.feeds.FD058_A31_102260607_K377;
import com.melvitro.hl7.test.feeds.FD059_A31_102260607_K377;
import com.melvitro.hl7.test.feeds.FD060_A31_102260607_K377;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test</br>
 * A28 00210721521_K382</br>
 * A28 102260607_K377</br>
 * A28 00400ELL_K400</br>
 * A31 102260607_K377</br>
 * A31 102260607_K377</br>
 * A31 102260607_K377</br>
 */

public class PIX_Case06_FEED extends Case_General{

	/**
	 * The sequence is one test method because later assertions read rows created and changed by
	 * earlier feeds; splitting it would leave those steps without their preconditions.
	 */
	@Test
	public void test() throws Exception{
		// First patient (AA); sendAndReceive returns the receiver's reply message, which is
		// validated against the request below.
		Message outbound = FD055_A28_00210721521_K382.getMessage();
		Message inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		// Pause before querying the store, so that the reads below see this feed's effect rather
		// than the state left by the previous one.
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		// The expected patient is built from the same MSH and PID segments that were sent, so
		// checkPixs compares the stored identifiers with exactly what the feed carried.
		PixPatientDto patientAA = HL72DTO.mapPID2PixPatient((Segment)outbound.get("MSH"), (Segment)outbound.get("PID"));
		// The stored row is looked up from the expected DTO; the later refreshes use this row's
		// primary key.
		PixPatientDto patientInDbAA = CommonTests.retrievePixPatient(patientAA);
		CommonTests.checkPixs(patientAA.getPix(), patientInDbAA.getPix());
		outbound = FD056_A28_102260607_K377.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		// Second patient (BB) goes through the same send, pause, validate, map and compare steps
		// as AA.
		PixPatientDto patientBB = HL72DTO.mapPID2PixPatient((Segment)outbound.get("MSH"), (Segment)outbound.get("PID"));
		PixPatientDto patientInDbBB = CommonTests.retrievePixPatient(patientBB);
		CommonTests.checkPixs(patientBB.getPix(), patientInDbBB.getPix());
		// AA's earlier object is a snapshot taken before BB arrived; it is re-read by primary key
		// because adding BB can change AA's stored flags.
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		// After two registrations both patients stay dominant and unlinked, yet a duplicate entry
		// pairs them.
		Assert.assertTrue("Patient 102260607_K377 should be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("Patient 0021072152_K382 should be dominant", patientInDbAA.isDominant());
		Assert.assertFalse("Patients AA and BB should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB));
		Assert.assertTrue("Patient should be inserted in the Duplicate list",
			CommonTests.checkifDuplicateExists(patientInDbAA, patientInDbBB));
		// Third patient (CC) is registered; both earlier patients are refreshed afterwards for the
		// same reason as before.
		outbound = FD057_A28_00400ELL_K400.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		PixPatientDto patientCC = HL72DTO.mapPID2PixPatient((Segment)outbound.get("MSH"), (Segment)outbound.get("PID"));
		PixPatientDto patientInDbCC = CommonTests.retrievePixPatient(patientCC);
		CommonTests.checkPixs(patientCC.getPix(), patientInDbCC.getPix());
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		Assert.assertTrue("Patient 102260607_K377 should be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("Patient 0021072152_K382 should be dominant", patientInDbAA.isDominant());
		// With three registrations all three remain dominant and no pair shares a link group.
		Assert.assertTrue("Patient 00400ELL_K400 should be dominant", patientInDbCC.isDominant());
		Assert.assertFalse("Patients 102260607_K377 and 0021072152_K382 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbAA));
		Assert.assertFalse("Patients 102260607_K377 and 00400ELL_K400 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbCC));
		Assert.assertFalse("Patients 0021072152_K382 and 00400ELL_K400 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbCC));
		// Duplicate entries are pairwise: AA–BB and AA–CC are expected to exist, while BB–CC must
		// not.
		Assert.assertTrue("Patients 0021072152_K382 and 102260607_K377 should be inserted in the Duplicate list",
			CommonTests.checkifDuplicateExists(patientInDbAA, patientInDbBB));
		Assert.assertTrue("Patients 0021072152_K382 and 00400ELL_K400 should be inserted in the Duplicate list",
			CommonTests.checkifDuplicateExists(patientInDbAA, patientInDbCC));
		Assert.assertFalse("Patients 102260607_K377 and 00400ELL_K400 shouldn't be inserted in the Duplicate list",
			CommonTests.checkifDuplicateExists(patientInDbBB, patientInDbCC));
		
		// First A31 update of BB; BB is re-mapped and looked up by DTO rather than by primary key,
		// so checkPixs compares against the identifiers carried in the update.
		outbound = FD058_A31_102260607_K377.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		patientBB = HL72DTO.mapPID2PixPatient((Segment)outbound.get("MSH"), (Segment)outbound.get("PID"));
		patientInDbBB = CommonTests.retrievePixPatient(patientBB);
		CommonTests.checkPixs(patientBB.getPix(), patientInDbBB.getPix());
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbCC = CommonTests.retrievePixPatient(patientInDbCC.getPk());
		Assert.assertTrue("Patient 102260607_K377 should be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("Patient 0021072152_K382 should be dominant", patientInDbAA.isDominant());
		Assert.assertTrue("Patient 00400ELL_K400 should be dominant", patientInDbCC.isDominant());
		Assert.assertFalse("Patients 102260607_K377 and 0021072152_K382 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbAA));
		Assert.assertFalse("Patients 102260607_K377 and 00400ELL_K400 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbCC));
		Assert.assertFalse("Patients 0021072152_K382 and 00400ELL_K400 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbCC));
		// After this update the AA–BB duplicate entry is expected to be gone, while AA–CC stays;
		// dominance and link assertions are unchanged.
		Assert.assertFalse("Patients 0021072152_K382 and 102260607_K377 should NOT be inserted in the Duplicate list",
			CommonTests.checkifDuplicateExists(patientInDbAA, patientInDbBB));
		Assert.assertTrue("Patients 0021072152_K382 and 00400ELL_K400 should be inserted in the Duplicate list",
			CommonTests.checkifDuplicateExists(patientInDbAA, patientInDbCC));
		Assert.assertFalse("Patients 102260607_K377 and 00400ELL_K400 should NOT be inserted in the Duplicate list",
			CommonTests.checkifDuplicateExists(patientInDbBB, patientInDbCC));
		
		// Second A31 for BB; the same checks follow, with only the AA–BB duplicate expectation
		// differing.
		outbound = FD059_A31_102260607_K377.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		patientBB = HL72DTO.mapPID2PixPatient((Segment)outbound.get("MSH"), (Segment)outbound.get("PID"));
		patientInDbBB = CommonTests.retrievePixPatient(patientBB);
		CommonTests.checkPixs(patientBB.getPix(), patientInDbBB.getPix());
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbCC = CommonTests.retrievePixPatient(patientInDbCC.getPk());
		Assert.assertTrue("Patient 102260607_K377 should be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("Patient 0021072152_K382 should be dominant", patientInDbAA.isDominant());
		Assert.assertTrue("Patient 00400ELL_K400 should be dominant", patientInDbCC.isDominant());
		Assert.assertFalse("Patients 102260607_K377 and 0021072152_K382 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbAA));
		Assert.assertFalse("Patients 102260607_K377 and 00400ELL_K400 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbCC));
		Assert.assertFalse("Patients 0021072152_K382 and 00400ELL_K400 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbCC));
		// After this update the AA–BB duplicate entry is expected to be present again.
		Assert.assertTrue("Patients 0021072152_K382 and 102260607_K377 should be inserted in the Duplicate list",
			CommonTests.checkifDuplicateExists(patientInDbAA, patientInDbBB));
		Assert.assertTrue("Patients 0021072152_K382 and 00400ELL_K400 should be inserted in the Duplicate list",
			CommonTests.checkifDuplicateExists(patientInDbAA, patientInDbCC));
		Assert.assertFalse("Patients 102260607_K377 and 00400ELL_K400 should NOT be inserted in the Duplicate list",
			CommonTests.checkifDuplicateExists(patientInDbBB, patientInDbCC));
		
		// Third A31 for BB; across the three updates the AA–BB duplicate expectation goes false,
		// true, false, while every other assertion keeps the same value.
		outbound = FD060_A31_102260607_K377.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		patientBB = HL72DTO.mapPID2PixPatient((Segment)outbound.get("MSH"), (Segment)outbound.get("PID"));
		patientInDbBB = CommonTests.retrievePixPatient(patientBB);
		CommonTests.checkPixs(patientBB.getPix(), patientInDbBB.getPix());
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbCC = CommonTests.retrievePixPatient(patientInDbCC.getPk());
		Assert.assertTrue("Patient 102260607_K377 should be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("Patient 0021072152_K382 should be dominant", patientInDbAA.isDominant());
		Assert.assertTrue("Patient 00400ELL_K400 should be dominant", patientInDbCC.isDominant());
		Assert.assertFalse("Patients 102260607_K377 and 0021072152_K382 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbAA));
		Assert.assertFalse("Patients 102260607_K377 and 00400ELL_K400 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbCC));
		Assert.assertFalse("Patients 0021072152_K382 and 00400ELL_K400 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbCC));
		// Final state: no AA–BB duplicate, AA–CC duplicate kept, BB–CC never a duplicate.
		Assert.assertFalse("Patients 0021072152_K382 and 102260607_K377 should NOT be inserted in the Duplicate list",
		CommonTests.checkifDuplicateExists(patientInDbAA, patientInDbBB));
		Assert.assertTrue("Patients 0021072152_K382 and 00400ELL_K400 should be inserted in the Duplicate list",
		CommonTests.checkifDuplicateExists(patientInDbAA, patientInDbCC));
		Assert.assertFalse("Patients 102260607_K377 and 00400ELL_K400 should NOT be inserted in the Duplicate list",
		CommonTests.checkifDuplicateExists(patientInDbBB, patientInDbCC));
	}
}
