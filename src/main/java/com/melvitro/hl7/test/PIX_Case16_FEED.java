/*
 * Runs a PIX feed scenario against a live HL7 endpoint: three A28 patient feeds and then an A40
 * merge go out over the connection inherited from Case_General. Each feed follows the same order:
 * send and receive, a fixed pause, a reply check, mapping the sent PID to a DTO, and a lookup of
 * the stored record. Earlier patients are reloaded by primary key after later feeds, so that the
 * assertions see the stored dominance, link and duplicate state. The checks follow one identity
 * through linking, a change of dominance recorded as a potential duplicate, and a merge that
 * removes the first record.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.test.feeds.FD140_A28_Patient_MeFrosch_K382;
import com.melvitro.hl7.test.feeds.FD141_A28_Patient_MeFrosch_K377;
import com.melvitro.hl7.test.feeds.FD142_A28_Patient_MeFrosch_K382;
import com.melvitro.hl7.test.feeds.FD143_A40_Patient_MeFrosch_MERGE;

import org.junit.Assert;
import org.junit.Test;

/**
 * Uses the hl7conn connection and the TIMEOUT_BETWEEN_FEEDS delay from Case_General, so every feed
 * in the test shares one connection.
 */
public class PIX_Case16_FEED extends Case_General {
	
	@Test
	public void test() throws Exception {

		// SEND OUT THE FIRST MESSAGE
		Message outbound = FD140_A28_Patient_MeFrosch_K382.getMessage();

		// Send message out and get response
		Message inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		// The pause gives the server time to process the feed before the database is read below;
		// the same sleep follows every send in this test.
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

		// The reply is checked against the sent message before any stored data is looked at, so a
		// rejected feed fails here rather than at a later lookup.
		ValidateInOut v = new ValidateInOut(outbound, inbound);
		v.validate();

		// Mapping to Dto
		PixPatientDto patient_382A = HL72DTO.mapPID2PixPatient(
				(Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));

		// Retrieve stored A28
		PixPatientDto retrieve_patient_382A = CommonTests
				.retrievePixPatient(patient_382A);

		// Compares the identifiers taken from the sent PID with those stored for the patient the
		// lookup found.
		CommonTests.checkPixs(patient_382A.getPix(),
				retrieve_patient_382A.getPix());

		// SEND OUT THE SECOND MESSAGE
		outbound = FD141_A28_Patient_MeFrosch_K377.getMessage();

		// Send message out and get response
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		// Same send, pause and validate order as the first feed, now for the second patient, which
		// the later checks expect to become dominant.
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

		v = new ValidateInOut(outbound, inbound);
		v.validate();

		// Mapping to Dto
		PixPatientDto patient_377B = HL72DTO.mapPID2PixPatient(
				(Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));

		// Retrieve stored A28
		PixPatientDto retrieve_patient_377B = CommonTests
				.retrievePixPatient(patient_377B);

		CommonTests.checkPixs(patient_377B.getPix(),
				retrieve_patient_377B.getPix());

		// - Patient 0377B be the dominant
		// - Patient 0382A be linked to 0377B (dominant)

		retrieve_patient_382A = CommonTests.retrievePixPatient(retrieve_patient_382A .getPk());

		
		//CHECK 1			
		Assert
		.assertTrue("patient_377A should be dominant",
		retrieve_patient_377B.isDominant());
		
		//CHECK 2
		Assert
				.assertFalse("patient_382B shouldn't be dominant",
						retrieve_patient_382A.isDominant());

		//CHECK 3
		Assert
				.assertTrue(
						"patient_377A and patient_382B should be Linked",
						CommonTests.areInTheSameLinkGroup(retrieve_patient_382A,
								retrieve_patient_377B));

		// --------------------------------------------------------------------------------------------------
		// SEND Change Dominance
		// --------------------------------------------------------------------------------------------------

		// SEND OUT THE THIRD MESSAGE
		outbound = FD142_A28_Patient_MeFrosch_K382.getMessage();

		// Send message out and get response
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		// This third feed carries the same suffix as the first patient but, by the checks below,
		// is stored as a separate dominant record.
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

		v = new ValidateInOut(outbound, inbound);
		v.validate();

		// Mapping to Dto
		 PixPatientDto patient_382C = HL72DTO.mapPID2PixPatient(
				(Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));

		// Retrieve stored A28
		 PixPatientDto retrieve_patient_382C = CommonTests
				.retrievePixPatient(patient_382C);

		// Only the new patient is checked here; the two earlier ones are reloaded next, because
		// their stored state may have changed after this feed.
		CommonTests.checkPixs(patient_382C.getPix(),
				retrieve_patient_382C.getPix());

		// Reload the earlier patients from the DB
		retrieve_patient_382A = CommonTests.retrievePixPatient(retrieve_patient_382A
				.getPk());
		// Both earlier DTOs are replaced with fresh database copies, and the CHECK 1 to 3
		// assertions are repeated on them to confirm the third feed left the existing link intact.
		retrieve_patient_377B = CommonTests.retrievePixPatient(retrieve_patient_377B
				.getPk());
		
		//CHECK 1			
		Assert
		.assertTrue("patient_377A should be dominant",
		retrieve_patient_377B.isDominant());
		
		//CHECK 2
		Assert
				.assertFalse("patient_382B shouldn't be dominant",
						retrieve_patient_382A.isDominant());

		//CHECK 3
		Assert
				.assertTrue(
						"patient_377A and patient_382B should be Linked",
						CommonTests.areInTheSameLinkGroup(retrieve_patient_382A,
								retrieve_patient_377B));
		
		//CHECK 4
		Assert
		.assertTrue("patient_377C should be dominant",
		retrieve_patient_382C.isDominant());

		//CHECK 5
		Assert.assertTrue(
				"patient_382B and patient_377C should be inserted in the Pot. Dup.list",
				CommonTests.checkifPotentialDuplicateExists(retrieve_patient_377B,
						retrieve_patient_382C));

		// --------------------------------------------------------------------------------------------------
		// SEND MERGE
		// --------------------------------------------------------------------------------------------------

		outbound = FD143_A40_Patient_MeFrosch_MERGE.getMessage();

		// Send message out and get response
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		// The merge is sent without a DTO mapping step; its effect is judged only from the
		// reloaded records and the potential duplicate list.
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

		v = new ValidateInOut(outbound, inbound);
		v.validate();

		// The two surviving patients are reloaded after the merge; the first record is not
		// reloaded, because CHECK 6 queries it only by its key and expects it to be gone.
		retrieve_patient_377B = CommonTests.retrievePixPatient(retrieve_patient_377B
				.getPk());
		retrieve_patient_382C = CommonTests.retrievePixPatient(retrieve_patient_382C
				.getPk());
		
		//CHECK 6
		Assert.assertFalse("patient_377A should disappear after merge", CommonTests
				.patientExists(retrieve_patient_382A.getPk()));
		
		//CHECK 7
		Assert
		.assertTrue("patient_382B and patient_377C should be Linked",
				CommonTests.areInTheSameLinkGroup(retrieve_patient_377B, retrieve_patient_382C));
		
		//CHECK 8
		Assert
				.assertFalse("patient_382B shouldn't be dominant",
						retrieve_patient_377B.isDominant());
		
		//CHECK 9
		Assert
				.assertTrue("patient_377C should be dominant",
						retrieve_patient_382C.isDominant());

		//CHECK 10
		Assert.assertFalse(
				"patient_382B and patient_377C shouldn't be anymore in the Pot. Dup.list",
				CommonTests.checkifPotentialDuplicateExists(retrieve_patient_377B,
						retrieve_patient_382C));
	}
}
