/*
 * Sends one A28 for the 382 record, one A28 for the 354 record, and then three A31 updates for the
 * 382 record, reading both stored records after each message. The records switch between linked
 * and unlinked with each step: linked under 354, unlinked, linked under 382, and unlinked again
 * with a potential-duplicate entry. Every step relies on the state left by the previous one and on
 * the shared connection and pause defined in Case_General.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.test.feeds.FD120_A28_Patient_Tiani_A_382;
import com.melvitro.hl7.test.feeds.FD121_A28_Patient_Tiani_A_354;
import com.melvitro.hl7.test.feeds.FD122_A31_Patient_Tiani_A_382;
import com.melvitro.hl7.test.feeds.FD123_A31_Patient_Tiani_A_382;
import com.melvitro.hl7.test.feeds.FD124_A31_Patient_Tiani_A_382;

import org.junit.Assert;
import org.junit.Test;

public class PIX_Case14_FEED extends Case_General {
	@Test
	public void test() throws Exception {

		// FEED 00 (Tiani A, 382)
		Message outbound = FD120_A28_Patient_Tiani_A_382.getMessage();
		// The call blocks for the reply, and the sleep gives the later database reads a settled
		// state.
		Message inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		ValidateInOut validate = new ValidateInOut(outbound, inbound);
		validate.validate();
		// The expected record comes from the sent MSH and PID segments, and its identifiers are
		// compared with the stored copy.
		PixPatientDto patientAA = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
		PixPatientDto patientInDbAA = CommonTests.retrievePixPatient(patientAA);
		CommonTests.checkPixs(patientAA.getPix(),patientInDbAA.getPix());
		
		// FEED 01 (Tiani A, 354)
		outbound = FD121_A28_Patient_Tiani_A_354.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		validate = new ValidateInOut(outbound, inbound);
		validate.validate();
		PixPatientDto patientBB = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
		PixPatientDto patientInDbBB = CommonTests.retrievePixPatient(patientBB);
		CommonTests.checkPixs(patientBB.getPix(),patientInDbBB.getPix());
		
		// The 382 record was fetched before feed 01, so it is re-read to see the link that feed
		// created.
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		Assert.assertTrue("patientTiani_354 should be dominant", patientInDbBB.isDominant());
		Assert.assertFalse("patientTiani_382 shouldn't be dominant", patientInDbAA.isDominant());
		// After two A28 feeds the later 354 record is dominant, and both records share a group.
		Assert.assertTrue("patientTiani_354 and patientTiani_382 should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB));
		
		// FEED 02 (Tiani A, 382, A31)
		outbound = FD122_A31_Patient_Tiani_A_382.getMessage();
		// The first A31 on the 382 record separates the two records, leaving each dominant in its
		// own group.
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		validate = new ValidateInOut(outbound, inbound);
		validate.validate();
		
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		Assert.assertTrue("patientTiani_354 should be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("patientTiani_382 should be dominant", patientInDbAA.isDominant());
		Assert.assertFalse("patientTiani_354 and patientTiani_382 should not be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB));
		
		// FEED 03 (Tiani A, 382, A31)
		outbound = FD123_A31_Patient_Tiani_A_382.getMessage();
		// The second A31 relinks them, but dominance now sits with 382, the record that was
		// updated.
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		validate = new ValidateInOut(outbound, inbound);
		validate.validate();
		
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		Assert.assertFalse("patientTiani_354 shouldn't be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("patientTiani_382 should be dominant", patientInDbAA.isDominant());
		Assert.assertTrue("patientTiani_354 and patientTiani_382 should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB));
		
		// FEED 04 (Tiani A, 382, A31)
		outbound = FD124_A31_Patient_Tiani_A_382.getMessage();
		// The third A31 separates them again. The pair is then expected on the potential-duplicate
		// list instead of in a shared group.
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		validate = new ValidateInOut(outbound, inbound);
		validate.validate();
				
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		Assert.assertTrue("patientTiani_354 should be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("patientTiani_382 should be dominant", patientInDbAA.isDominant());
		Assert.assertFalse("patientTiani_354 and patientTiani_382 should not be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB));
		// Unlinked but still matching, the two records must be recorded as a potential-duplicate
		// pair.
		Assert.assertTrue("patientTiani_354 and patientTiani_382 should be inserted in the Pot. Dup.list", CommonTests.checkifPotentialDuplicateExists(patientInDbAA, patientInDbBB));
	}

}
