/*
 * Checks that a rejected A28 leaves no patient behind: the feed is first built with
 * getMessage(true), which the test's comment says forces an error response, and the patient must
 * then be absent. The same patient is then fed with getMessage(false) and must be stored with its
 * sent identifiers.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.test.feeds.FD560_A28_Patient_Ericsson_K377_ROLLBACK;

import org.junit.Assert;
import org.junit.Test;

public class PIX_Case09_ROLLBACK extends Case_General {
	@Test
	public void test() throws Exception {
		Message outbound, inbound;
		PixPatientDto patientAA, patientInDbAA;

		// Create and insert new Patient "Ericsson 377", but force error response return
		
		outbound = FD560_A28_Patient_Ericsson_K377_ROLLBACK.getMessage(true);
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		// The false variant of ValidateInOut is used for the forced-error exchange.
		new ValidateInOut(outbound, inbound, false).validate();
		patientAA = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
		// The lookup uses identifiers mapped from the sent segments, since no stored record exists
		// to read.
		Assert.assertFalse("Patient Ericcsson should not exist in the database",CommonTests.patientExists(patientAA));
		//short pause before feeding the patient again
		Thread.sleep(1000);
		//And Now feed this patient again, with correct response
		outbound = FD560_A28_Patient_Ericsson_K377_ROLLBACK.getMessage(false);
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		patientAA = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
		patientInDbAA = CommonTests.retrievePixPatient(patientAA);
		CommonTests.checkPixs(patientAA.getPix(), patientInDbAA.getPix());

	}
}
