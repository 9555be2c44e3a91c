/*
 * Sends one A28 registration over the shared connection, validates the reply after the standard
 * pause, and checks that the stored record carries the same identifiers as the sent PID segment.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.test.feeds.FD130_A28_Patient_Cappellini_ALL_K377;

import org.junit.Test;

public class PIX_Case15_QUERY_ALL extends Case_General {
	@Test
	public void test() throws Exception {
		
		// FEED00 (Cappellini)
		Message outbound = FD130_A28_Patient_Cappellini_ALL_K377.getMessage();
		Message inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		ValidateInOut validate = new ValidateInOut(outbound, inbound);
		validate.validate();
		// The DTO mapped from the sent MSH and PID is the expected value, and the record read back
		// from the database must hold the same identifiers.
		PixPatientDto patientCappelliniA = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
		PixPatientDto patientInDbCappelliniA = CommonTests.retrievePixPatient(patientCappelliniA);
		CommonTests.checkPixs(patientCappelliniA.getPix(), patientInDbCappelliniA.getPix());
	}
}
