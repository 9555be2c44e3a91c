/*
 * Drives a PIX identity feed through three patient records with HL7 ADT messages and checks the
 * stored state after each step: the two K400 and K382 registrations are linked, then the K377
 * record arrives unlinked, then an A24 links the groups, then an A31 on K382 and a second A28 for
 * K377 follow. Every step sends one message over the shared connection, pauses, and validates the
 * reply. Before any assertion it re-reads the affected records by primary key. The assertions then
 * check which record is dominant, which records share a link group, and which pairs appear in the
 * declared-same and potential-duplicate lists. Each step depends on the state left by the one
 * before, so the feeds cannot be reordered or run alone.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.test.feeds.FD080_A28_Patient_Bill_Gates_K400;
import com.melvitro.hl7.test.feeds.FD081_A28_Patient_Bill_Gates_K382;
import com.melvitro.hl7.test.feeds.FD082_A28_Patient_Steve_Jobs_K377;
import com.melvitro.hl7.test.feeds.FD083_LINK_A24_Patient_BillGates_SteveJobs;
import com.melvitro.hl7.test.feeds.FD084_A28_Patient_Steve_Jobs_K377;
import com.melvitro.hl7.test.feeds.FD085_A31_Patient_Bill_Gates_K382;

import org.junit.Assert;
import org.junit.Test;

public class PIX_Case13_DECLAREDSAME extends Case_General {
	@Test
	public void test() throws Exception {

		// FEED 00 (Bill K400)
		Message outbound = FD080_A28_Patient_Bill_Gates_K400.getMessage();
		// sendAndReceive blocks until the reply arrives on the connection set up in Case_General,
		// so each feed has been answered before the next line runs.
		Message inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		// The database is read only after this pause, so the checks below see the state left by
		// this feed.
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		ValidateInOut validate = new ValidateInOut(outbound, inbound);
		// The request and reply pair is validated before any database lookup, so a rejected feed
		// stops the test here.
		validate.validate();
		// The expected record is built from the MSH and PID segments of the message just sent. The
		// lookup below locates the stored record from this DTO.
		PixPatientDto patientBillGatesA = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
		PixPatientDto patientInDbpatientBillGatesA = CommonTests.retrievePixPatient(patientBillGatesA);
		// The identifiers stored for the record must match those carried in the sent PID.
		CommonTests.checkPixs(patientBillGatesA.getPix(),patientInDbpatientBillGatesA.getPix());
		
		// FEED 01 (Bill K382)
		outbound = FD081_A28_Patient_Bill_Gates_K382.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		validate = new ValidateInOut(outbound, inbound);
		validate.validate();
		PixPatientDto patientBillGatesB = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
		PixPatientDto patientInDbpatientBillGatesB = CommonTests.retrievePixPatient(patientBillGatesB);
		CommonTests.checkPixs(patientBillGatesB.getPix(),patientInDbpatientBillGatesB.getPix());
		
		// The K400 DTO was read before feed 01, so its dominance and link flags are stale until it
		// is fetched again by primary key.
		patientInDbpatientBillGatesA = CommonTests.retrievePixPatient(patientInDbpatientBillGatesA.getPk());
		Assert.assertFalse("Patient Patient_Bill_Gates_K400 should NOT be dominant", patientInDbpatientBillGatesA.isDominant());
		// No re-read is needed for K382 here because it was fetched after feed 01 completed.
		Assert.assertTrue("Patient Patient_Bill_Gates_K382 should  be dominant", patientInDbpatientBillGatesB.isDominant());
		// A second A28 for the same person leaves two records in one link group, with the later
		// K382 record as the dominant one.
		Assert.assertTrue("Patients Patient_Bill_Gates_K400 and Patient_Bill_Gates_K382 should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbpatientBillGatesA, patientInDbpatientBillGatesB));
		
		// FEED 02 (Steve)
		outbound = FD082_A28_Patient_Steve_Jobs_K377.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		validate = new ValidateInOut(outbound, inbound);
		validate.validate();
		PixPatientDto patientSteveJobsA = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
		PixPatientDto patientInDbpatientSteveJobsA = CommonTests.retrievePixPatient(patientSteveJobsA);
		CommonTests.checkPixs(patientSteveJobsA.getPix(),patientInDbpatientSteveJobsA.getPix());
		
		// Both records are re-read because feed 02 could have changed their group or dominance.
		patientInDbpatientBillGatesA = CommonTests.retrievePixPatient(patientInDbpatientBillGatesA.getPk());
		patientInDbpatientBillGatesB = CommonTests.retrievePixPatient(patientInDbpatientBillGatesB.getPk());
		Assert.assertFalse("Patient Patient_Bill_Gates_K400 should NOT be dominant", patientInDbpatientBillGatesA.isDominant());
		Assert.assertTrue("Patient Patient_Bill_Gates_K382 should  be dominant", patientInDbpatientBillGatesB.isDominant());
		// The K377 record stands alone in its own group, so it is dominant there.
		Assert.assertTrue("Patient Patient_Steve_Jobs_K377 should  be dominant", patientInDbpatientSteveJobsA.isDominant());
		Assert.assertTrue("Patients Patient_Bill_Gates_K400 and Patient_Bill_Gates_K382 should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbpatientBillGatesA, patientInDbpatientBillGatesB));
		Assert.assertFalse("Patients Patient_Bill_Gates_K400 and Patient_Steve_Jobs_K377 should NOT be Linked", CommonTests.areInTheSameLinkGroup(patientInDbpatientBillGatesA, patientInDbpatientSteveJobsA));
		Assert.assertFalse("Patients Patient_Bill_Gates_K382 and Patient_Steve_Jobs_K377 should NOT be Linked", CommonTests.areInTheSameLinkGroup(patientInDbpatientBillGatesB, patientInDbpatientSteveJobsA));
		
		// FEED 03 (Link Steve and Bill)
		outbound = FD083_LINK_A24_Patient_BillGates_SteveJobs.getMessage();
		// An A24 (link patient information) message joins the K382 and K377 records. No DTO is
		// mapped because it refers to records that already exist.
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		validate = new ValidateInOut(outbound, inbound);
		validate.validate();
		
		// All three records are re-read by primary key because linking can change flags on records
		// the message does not name.
		patientInDbpatientBillGatesA = CommonTests.retrievePixPatient(patientInDbpatientBillGatesA.getPk());
		patientInDbpatientBillGatesB = CommonTests.retrievePixPatient(patientInDbpatientBillGatesB.getPk());
		patientInDbpatientSteveJobsA = CommonTests.retrievePixPatient(patientInDbpatientSteveJobsA.getPk());
		Assert.assertFalse("Patient Patient_Bill_Gates_K400 should NOT be dominant", patientInDbpatientBillGatesA.isDominant());
		Assert.assertFalse("Patient Patient_Bill_Gates_K382 should NOT be dominant", patientInDbpatientBillGatesB.isDominant());
		// After the link, K377 is the single dominant record of the merged three-member group, and
		// both records from the earlier group are subordinate to it.
		Assert.assertTrue("Patient Patient_Steve_Jobs_K377 should be dominant", patientInDbpatientSteveJobsA.isDominant());
		Assert.assertTrue("Patients Patient_Bill_Gates_K400 and Patient_Bill_Gates_K382 should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbpatientBillGatesA, patientInDbpatientBillGatesB));
		Assert.assertTrue("Patients Patient_Bill_Gates_K400 and Patient_Steve_Jobs_K377 should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbpatientBillGatesA, patientInDbpatientSteveJobsA));
		Assert.assertTrue("Patients Patient_Bill_Gates_K382 and Patient_Steve_Jobs_K377 should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbpatientBillGatesB, patientInDbpatientSteveJobsA));
		// The declared-same entry pairs K377 with K382, the record that was dominant in its group
		// when the link arrived, not with K400.
		Assert.assertTrue("Patients Patient_Bill_Gates_K382 and Patient_Steve_Jobs_K377 should be inserted in the Declared Same list", CommonTests.checkifDeclaredSameExists(patientInDbpatientBillGatesB, patientInDbpatientSteveJobsA));
		
		// FEED 04 (Bill K382, A31)
		outbound = FD085_A31_Patient_Bill_Gates_K382.getMessage();
		// An A31 (update person information) for K382 is sent. FD085 runs before FD084, so the
		// feed order here does not follow the file numbers.
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		validate = new ValidateInOut(outbound, inbound);
		validate.validate();
		
		patientInDbpatientBillGatesA = CommonTests.retrievePixPatient(patientInDbpatientBillGatesA.getPk());
		patientInDbpatientBillGatesB = CommonTests.retrievePixPatient(patientInDbpatientBillGatesB.getPk());
		patientInDbpatientSteveJobsA = CommonTests.retrievePixPatient(patientInDbpatientSteveJobsA.getPk());
		// The update splits K400 off into its own group, so it becomes dominant there again.
		Assert.assertTrue("Patient Patient_Bill_Gates_K400 should be dominant", patientInDbpatientBillGatesA.isDominant());
		Assert.assertTrue("Patient Patient_Bill_Gates_K382 should be dominant", patientInDbpatientBillGatesB.isDominant());
		// K377 loses dominance while K382 holds it, and the declared-same link between them
		// remains in place.
		Assert.assertFalse("Patient Patient_Steve_Jobs_K377 should NOT be dominant", patientInDbpatientSteveJobsA.isDominant());
		Assert.assertFalse("Patients Patient_Bill_Gates_K400 and Patient_Bill_Gates_K382 should NOT be Linked", CommonTests.areInTheSameLinkGroup(patientInDbpatientBillGatesA, patientInDbpatientBillGatesB));
		Assert.assertFalse("Patients Patient_Bill_Gates_K400 and Patient_Steve_Jobs_K377 should NOT be Linked", CommonTests.areInTheSameLinkGroup(patientInDbpatientBillGatesA, patientInDbpatientSteveJobsA));
		Assert.assertTrue("Patients Patient_Bill_Gates_K382 and Patient_Steve_Jobs_K377 should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbpatientBillGatesB, patientInDbpatientSteveJobsA));
		// The declared-same entry survives the update, which is consistent with K382 and K377
		// still sharing a group.
		Assert.assertTrue("Patients Patient_Bill_Gates_K382 and Patient_Steve_Jobs_K377 should be inserted in the Declared Same list", CommonTests.checkifDeclaredSameExists(patientInDbpatientBillGatesB, patientInDbpatientSteveJobsA));

		// FEED 05 (Steve A, A28)
		outbound = FD084_A28_Patient_Steve_Jobs_K377.getMessage();
		// A new A28 for K377 arrives after the split. This checks that it does not undo the
		// declared-same link or the separation of K400.
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		validate = new ValidateInOut(outbound, inbound);
		validate.validate();
				
		patientInDbpatientBillGatesA = CommonTests.retrievePixPatient(patientInDbpatientBillGatesA.getPk());
		patientInDbpatientBillGatesB = CommonTests.retrievePixPatient(patientInDbpatientBillGatesB.getPk());
		patientInDbpatientSteveJobsA = CommonTests.retrievePixPatient(patientInDbpatientSteveJobsA.getPk());
		// Dominance and grouping must be unchanged from the state after feed 04.
		Assert.assertTrue("Patient Patient_Bill_Gates_K400 should be dominant", patientInDbpatientBillGatesA.isDominant());
		Assert.assertTrue("Patient Patient_Bill_Gates_K382 should be dominant", patientInDbpatientBillGatesB.isDominant());
		Assert.assertFalse("Patient Patient_Steve_Jobs_K377 should NOT be dominant", patientInDbpatientSteveJobsA.isDominant());
		Assert.assertFalse("Patients Patient_Bill_Gates_K400 and Patient_Bill_Gates_K382 should NOT be Linked", CommonTests.areInTheSameLinkGroup(patientInDbpatientBillGatesA, patientInDbpatientBillGatesB));
		Assert.assertFalse("Patients Patient_Bill_Gates_K400 and Patient_Steve_Jobs_K377 should NOT be Linked", CommonTests.areInTheSameLinkGroup(patientInDbpatientBillGatesA, patientInDbpatientSteveJobsA));
		Assert.assertTrue("Patients Patient_Bill_Gates_K382 and Patient_Steve_Jobs_K377 should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbpatientBillGatesB, patientInDbpatientSteveJobsA));
		Assert.assertTrue("Patients Patient_Bill_Gates_K382 and Patient_Steve_Jobs_K377 should be inserted in the Declared Same list", CommonTests.checkifDeclaredSameExists(patientInDbpatientBillGatesB, patientInDbpatientSteveJobsA));
		// K377 and K382 are already declared the same, so no potential-duplicate entry may be
		// created for them.
		Assert.assertFalse("Patients Patient_Steve_Jobs_K377 and Patient_Bill_Gates_K382 should NOT be inserted in the Potential Duplicate list", CommonTests.checkifPotentialDuplicateExists(patientInDbpatientSteveJobsA, patientInDbpatientBillGatesB));
		// K400 now sits in a separate group, so the K377 registration is flagged only against it,
		// as a potential duplicate.
		Assert.assertTrue("Patients Patient_Steve_Jobs_K377 and Patient_Bill_Gates_K400 should be inserted in the Potential Duplicate list", CommonTests.checkifPotentialDuplicateExists(patientInDbpatientSteveJobsA, patientInDbpatientBillGatesA));
	}
}
