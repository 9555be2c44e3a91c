package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.test.feeds.FD600_ISOLATIN2_01_POPE;

import org.junit.Test;

public class PIX_Case20_FEED extends Case_General {

	// Feeds a message with iso-latin2 data.

	@Test
	public void test() throws Exception {

		// SEND OUT A MESSAGE CONTAINING ISO-LATIN2 DATA
		Message outbound = FD600_ISOLATIN2_01_POPE.getMessage();

		// Send message out and get response
		Message inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

		ValidateInOut v = new ValidateInOut(outbound, inbound);
		v.validate();

		// Mapping to Dto
		PixPatientDto patientAA = HL72DTO.mapPID2PixPatient(
				(Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));

		// Retrieve stored A28
		PixPatientDto patientInDbAA = CommonTests.retrievePixPatient(patientAA);

		CommonTests.checkPixs(patientAA.getPix(), patientInDbAA.getPix());
	}
}
