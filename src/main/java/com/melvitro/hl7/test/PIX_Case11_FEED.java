/*
 * Runs one feed scenario against a running PIX service. It sends two A28 registrations for the
 * same person under different assigning domains, then an A31 update, and checks the stored patient
 * records after each step. Every step follows the same order. The prebuilt message goes out over
 * the connection inherited from Case_General, the test pauses, and the reply is validated against
 * the request. The identifiers the test sent are then compared with what the store holds. The
 * three feeds must run in this order, because the final checks assume both patients already exist
 * and are recorded as duplicates.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.test.feeds.FD100_A28_Patient_Schumann_A_K377;
import com.melvitro.hl7.test.feeds.FD101_A28_Patient_Schumann_8_K382;
import com.melvitro.hl7.test.feeds.FD102_A31_Patient_Schumann_8_K382;

import org.junit.Assert;
import org.junit.Test;

public class PIX_Case11_FEED extends Case_General {

	@Test
	public void test() throws Exception 
	{
		//
		// Insert Schumann 377 
		//
		Message outbound = FD100_A28_Patient_Schumann_A_K377.getMessage();
		Message inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		// The pause comes before the store lookups below, which read the persisted record rather
		// than the reply.
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		// The expected patient is mapped from the MSH and PID segments that were sent. checkPixs
		// then compares its identifier list with the list of the stored record that
		// retrievePixPatient finds.
		PixPatientDto patientSchumann_377 = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
		PixPatientDto patientInDbSchumann_377 = CommonTests.retrievePixPatient(patientSchumann_377);
		CommonTests.checkPixs(patientSchumann_377.getPix(), patientInDbSchumann_377.getPix());
		//
		//  Insert Schumann 382
		//
		outbound = FD101_A28_Patient_Schumann_8_K382.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		PixPatientDto patientSchumann_382 = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
		PixPatientDto patientInDbSchumann_382 = CommonTests.retrievePixPatient(patientSchumann_382);
		CommonTests.checkPixs(patientSchumann_382.getPix(), patientInDbSchumann_382.getPix());
		//
		// Checks
		//
		patientInDbSchumann_377 = CommonTests.retrievePixPatient(patientInDbSchumann_377.getPk());
		// After the second insert, both records are expected to stay dominant and unlinked, with
		// the pair listed as duplicates.
		Assert.assertTrue("patientSchumann_377 should be dominant", patientInDbSchumann_377.isDominant());
		Assert.assertTrue("patientSchumann_382 should be dominant", patientInDbSchumann_382.isDominant());
		Assert.assertFalse("patientSchumann_377 and patientSchumann_382 should not be Linked", CommonTests.areInTheSameLinkGroup(patientInDbSchumann_377, patientInDbSchumann_382));
		Assert.assertTrue("Patients patientSchumann_377 and patientSchumann_382 should be inserted in the Duplicate list", CommonTests.checkifDuplicateExists(patientInDbSchumann_377, patientInDbSchumann_382));
		//
		// And finally the merge A31 for Schumann
		//
		outbound = FD102_A31_Patient_Schumann_8_K382.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		//
		// Checks
		//
		patientInDbSchumann_377 = CommonTests.retrievePixPatient(patientInDbSchumann_377.getPk());
		patientInDbSchumann_382 = CommonTests.retrievePixPatient(patientInDbSchumann_382.getPk());
		Assert.assertFalse("patientSchumann_377 should not be dominant", patientInDbSchumann_377.isDominant());
		Assert.assertTrue("patientSchumann_382 should be dominant", patientInDbSchumann_382.isDominant());
		Assert.assertTrue("patientSchumann_377 and patientSchumann_382 should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbSchumann_377, patientInDbSchumann_382));
		Assert.assertFalse("Patients patientSchumann_377 and patientSchumann_382 should NOT be inserted in the Duplicate list", CommonTests.checkifDuplicateExists(patientInDbSchumann_377, patientInDbSchumann_382));
	}

}
