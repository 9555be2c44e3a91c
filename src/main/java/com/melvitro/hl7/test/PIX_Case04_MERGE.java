/*
 * Drives a patient identifier cross-reference service through a sequence of HL7 feeds and checks
 * the stored state after each one. Every step runs the same cycle: send a message over the
 * inherited hl7conn, wait TIMEOUT_BETWEEN_FEEDS, validate the reply against the request, then map
 * the sent MSH and PID to a PixPatientDto and compare its identifiers with the record read back
 * through CommonTests. Two A40 merges are checked. The first must remove the patientInDbA record
 * and leave the Rossi link group as it was. The second must remove patientInDbNeriA and move only
 * Neri B into the Rossi group. The steps share database state and must run in this order.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.test.feeds.FD041_A28_Patient_Verdi_A_K377;
import com.melvitro.hl7.test.feeds.FD043_A28_Patient_Rossi_A_K377;
import com.melvitro.hl7.test.feeds.FD044_A28_Patient_Rossi_8_K382;
import com.melvitro.hl7.test.feeds.FD045_A40_Merge_Verdi_Rossi_K377;
import com.melvitro.hl7.test.feeds.FD046_A28_Patient_Neri_A_K377;
import com.melvitro.hl7.test.feeds.FD047_A28_Patient_Neri_B_K400;
import com.melvitro.hl7.test.feeds.FD048_A40_Merge_Neri_Rossi_K377;
import com.melvitro.hl7.test.feeds.FD049_A28_Patient_Neri_B_K382;

import org.junit.Assert;
import org.junit.Test;

public class PIX_Case04_MERGE extends Case_General {

	@Test
	public void test() throws Exception {

		// Both message variables are reused for every exchange, so at any point they hold only the
		// latest request and reply.
		Message outbound_msg, inbound_msg;

		PixPatientDto patientA, patientInDbA;

		outbound_msg = FD041_A28_Patient_Verdi_A_K377.getMessage();
		// sendAndReceive waits for the reply, which is kept so ValidateInOut can match it against
		// the request that produced it.
		inbound_msg = hl7conn.getInitiator().sendAndReceive(outbound_msg);

		// The pause gives the receiver time to persist the feed before the database is queried;
		// with a shorter wait, the lookups below can see stale or missing records.
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		new ValidateInOut(outbound_msg, inbound_msg).validate();

		// The expected patient is built from the outbound message itself, so the check holds
		// whatever the feed contains; each A28 feed must carry both MSH and PID for these casts to
		// succeed.
		patientA = HL72DTO.mapPID2PixPatient(
				(Segment) outbound_msg.get("MSH"),
				(Segment) outbound_msg.get("PID"));
		// This record is kept for its primary key, which the check after the first merge uses to
		// confirm that the record is gone.
		patientInDbA = CommonTests.retrievePixPatient(patientA);

		CommonTests.checkPixs(patientA.getPix(), patientInDbA.getPix());

		// patient rossi A
		outbound_msg = FD043_A28_Patient_Rossi_A_K377.getMessage();
		inbound_msg = hl7conn.getInitiator().sendAndReceive(outbound_msg);

		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		new ValidateInOut(outbound_msg, inbound_msg).validate();
		PixPatientDto patientRossiA = HL72DTO.mapPID2PixPatient(
				(Segment) outbound_msg.get("MSH"),
				(Segment) outbound_msg.get("PID"));
		PixPatientDto patientInDbRossiA = CommonTests.retrievePixPatient(patientRossiA);

		CommonTests.checkPixs(patientRossiA.getPix(), patientInDbRossiA.getPix());

		// patient rossi B
		outbound_msg = FD044_A28_Patient_Rossi_8_K382.getMessage();
		inbound_msg = hl7conn.getInitiator().sendAndReceive(outbound_msg);

		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		new ValidateInOut(outbound_msg, inbound_msg).validate();
		PixPatientDto patientRossiB = HL72DTO.mapPID2PixPatient(
				(Segment) outbound_msg.get("MSH"),
				(Segment) outbound_msg.get("PID"));
		PixPatientDto patientInDbRossiB = CommonTests.retrievePixPatient(patientRossiB);

		CommonTests.checkPixs(patientRossiB.getPix(), patientInDbRossiB.getPix());

		// check is dominant
		patientInDbRossiA = CommonTests.retrievePixPatient(patientInDbRossiA
				.getPk());
		Assert.assertFalse("Patient Rossi A shouldn't be dominant",
				patientInDbRossiA.isDominant());

		// patientInDbRossiB needs no reload because it was read after the last feed.
		Assert.assertTrue("Patient Rossi B should be dominant",
				patientInDbRossiB.isDominant());

		// Feeding Rossi B must link it with Rossi A and make the newer record the dominant one, as
		// these three asserts require together.
		Assert.assertTrue(
				"Patients Rossi A and Rossi B should be Linked",
				CommonTests
						.areInTheSameLinkGroup(patientInDbRossiA,
								patientInDbRossiB));

		// merge by A40
		outbound_msg = FD045_A40_Merge_Verdi_Rossi_K377.getMessage();
		inbound_msg = hl7conn.getInitiator().sendAndReceive(outbound_msg);

		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		new ValidateInOut(outbound_msg, inbound_msg).validate();

		// Both Rossi records are reloaded after the merge, and the asserts below require their
		// dominance and linking to be unchanged by it.
		patientInDbRossiA = CommonTests.retrievePixPatient(patientInDbRossiA
				.getPk());
		patientInDbRossiB = CommonTests.retrievePixPatient(patientInDbRossiB
				.getPk());

		Assert.assertFalse("Patient Rossi A shouldn't be dominant",
				patientInDbRossiA.isDominant());

		Assert.assertTrue("Patient Rossi B should be dominant",
				patientInDbRossiB.isDominant());

		Assert.assertTrue(
				"Patients Rossi A and Rossi B should be Linked",
				CommonTests
						.areInTheSameLinkGroup(patientInDbRossiA,
								patientInDbRossiB));

		// The primary key saved before the merge is used here, because the merged-away record must
		// no longer be found.
		Assert.assertFalse("Patient Verdi should disappear after merge",
				CommonTests.patientExists(patientInDbA.getPk()));

		// add patient Neri
		outbound_msg = FD046_A28_Patient_Neri_A_K377.getMessage();
		inbound_msg = hl7conn.getInitiator().sendAndReceive(outbound_msg);

		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		new ValidateInOut(outbound_msg, inbound_msg).validate();
		PixPatientDto patientNeriA = HL72DTO.mapPID2PixPatient(
				(Segment) outbound_msg.get("MSH"),
				(Segment) outbound_msg.get("PID"));
		PixPatientDto patientInDbNeriA = CommonTests.retrievePixPatient(patientNeriA);

		CommonTests.checkPixs(patientNeriA.getPix(), patientInDbNeriA.getPix());


		// patient neri B
		outbound_msg = FD047_A28_Patient_Neri_B_K400.getMessage();
		inbound_msg = hl7conn.getInitiator().sendAndReceive(outbound_msg);

		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		new ValidateInOut(outbound_msg, inbound_msg).validate();
		PixPatientDto patientNeriB = HL72DTO.mapPID2PixPatient(
				(Segment) outbound_msg.get("MSH"),
				(Segment) outbound_msg.get("PID"));
		PixPatientDto patientInDbNeriB = CommonTests.retrievePixPatient(patientNeriB);

		CommonTests.checkPixs(patientNeriB.getPix(), patientInDbNeriB.getPix());

		// check is dominant
		patientInDbNeriA = CommonTests.retrievePixPatient(patientInDbNeriA
				.getPk());
		Assert.assertFalse("Patient Neri A shouldn't be dominant",
				patientInDbNeriA.isDominant());

		Assert.assertTrue("Patient Neri B should be dominant",
				patientInDbNeriB.isDominant());

		Assert.assertTrue(
				"Patients Neri A and Neri B should be Linked",
				CommonTests
						.areInTheSameLinkGroup(patientInDbNeriA,
								patientInDbNeriB));

		// patient neri C
		outbound_msg = FD049_A28_Patient_Neri_B_K382.getMessage();
		// The third Neri feed must join the same group and take dominance away from both earlier
		// Neri records.
		inbound_msg = hl7conn.getInitiator().sendAndReceive(outbound_msg);

		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		new ValidateInOut(outbound_msg, inbound_msg).validate();
		PixPatientDto patientNeriC = HL72DTO.mapPID2PixPatient(
				(Segment) outbound_msg.get("MSH"),
				(Segment) outbound_msg.get("PID"));
		PixPatientDto patientInDbNeriC = CommonTests.retrievePixPatient(patientNeriC);

		CommonTests.checkPixs(patientNeriC.getPix(), patientInDbNeriC.getPix());

		// check is dominant
		patientInDbNeriA = CommonTests.retrievePixPatient(patientInDbNeriA
				.getPk());
		patientInDbNeriB = CommonTests.retrievePixPatient(patientInDbNeriB
				.getPk());
		Assert.assertFalse("Patient Neri A shouldn't be dominant",
				patientInDbNeriA.isDominant());

		Assert.assertFalse("Patient Neri B shouldn't be dominant",
				patientInDbNeriB.isDominant());
		
		Assert.assertTrue("Patient Neri C should be dominant",
				patientInDbNeriC.isDominant());

		// These three pairwise checks together prove that all three Neri records share a single
		// link group.
		Assert.assertTrue(
				"Patients Neri A and Neri B should be Linked",
				CommonTests
						.areInTheSameLinkGroup(patientInDbNeriA,
								patientInDbNeriB));
		
		Assert.assertTrue(
				"Patients Neri A and Neri C should be Linked",
				CommonTests
						.areInTheSameLinkGroup(patientInDbNeriA,
								patientInDbNeriC));
		Assert.assertTrue(
				"Patients Neri C and Neri B should be Linked",
				CommonTests
						.areInTheSameLinkGroup(patientInDbNeriC,
								patientInDbNeriB));
		
		// merge by A40

		outbound_msg = FD048_A40_Merge_Neri_Rossi_K377.getMessage();
		// After this second merge, the asserts expect two groups: Rossi A, Rossi B and Neri B in
		// one, and Neri C on its own.
		inbound_msg = hl7conn.getInitiator().sendAndReceive(outbound_msg);

		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		new ValidateInOut(outbound_msg, inbound_msg).validate();

		patientInDbRossiA = CommonTests.retrievePixPatient(patientInDbRossiA
				.getPk());
		patientInDbRossiB = CommonTests.retrievePixPatient(patientInDbRossiB
				.getPk());
		// patientInDbNeriA is not reloaded, because only its saved primary key is needed for the
		// existence check at the end.
		patientInDbNeriB  = CommonTests.retrievePixPatient(patientInDbNeriB.getPk());
		patientInDbNeriC  = CommonTests.retrievePixPatient(patientInDbNeriC.getPk());

		Assert.assertFalse("Patient Rossi A shouldn't be dominant",
				patientInDbRossiA.isDominant());
		Assert.assertFalse("Patient Rossi B shouldn't be dominant",
				patientInDbRossiB.isDominant());
		// In the joined group, Neri B is dominant and both Rossi records are not, while Neri C
		// keeps dominance in its own group.
		Assert.assertTrue("Patient Neri B should be dominant",
				patientInDbNeriB.isDominant());
		Assert.assertTrue("Patient Neri C should be dominant",
				patientInDbNeriC.isDominant());

		Assert.assertTrue(
				"Patients Rossi A and Rossi B should be Linked",
				CommonTests.areInTheSameLinkGroup(patientInDbRossiA,patientInDbRossiB));
		Assert.assertTrue(
				"Patients Rossi A and Neri B should be Linked",
				CommonTests.areInTheSameLinkGroup(patientInDbRossiA,patientInDbNeriB));
		Assert.assertTrue(
				"Patients Rossi B and Neri B should be Linked",
				CommonTests.areInTheSameLinkGroup(patientInDbNeriB,patientInDbRossiB));
		// These three negative checks confirm that Neri C no longer shares a group with any member
		// of the joined group.
		Assert.assertFalse(
				"Patients Neri B and Neri C shouldn't be Linked",
				CommonTests.areInTheSameLinkGroup(patientInDbNeriB,patientInDbNeriC));
		Assert.assertFalse(
				"Patients Rossi A and Neri C shouldn't be Linked",
				CommonTests.areInTheSameLinkGroup(patientInDbRossiA,patientInDbNeriC));
		Assert.assertFalse(
				"Patients Rossi B and Neri C shouldn't be Linked",
				CommonTests.areInTheSameLinkGroup(patientInDbRossiB,patientInDbNeriC));
		
		// The check uses the key read before the merges; if the record still exists, the merge did
		// not remove the source patient.
		Assert.assertFalse("Patient Neri A should disappear after merge",
				CommonTests.patientExists(patientInDbNeriA.getPk()));
	}

}
