/*
 * Sends one A28 feed, checks the reply, then checks what the peer stored. ValidateInOut compares
 * the sent message with the received one. The sent MSH and PID segments are then mapped by HL72DTO
 * into a PixPatientDto, CommonTests looks up the matching stored patient, and checkPixs compares
 * the two sets of identifiers.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.test.feeds.FD071_A28_HITSP_Valid_Spirit8001;

import org.junit.Test;

public class IHE_NA_HITSP_Valid  extends Case_General {

	@Test
	public void test() throws Exception {

		Message messageOUT = FD071_A28_HITSP_Valid_Spirit8001.getMessage();
		Message messageIN = hl7conn.getInitiator().sendAndReceive(messageOUT);
		// Because this sleep comes before the lookup below, the stored patient is read back no
		// earlier than TIMEOUT_BETWEEN_FEEDS after the reply.
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		new ValidateInOut(messageOUT, messageIN).validate();
		
		// map the sent MSH/PID to a DTO and compare its identifiers with the stored patient
		PixPatientDto patientAA = HL72DTO.mapPID2PixPatient( (Segment) messageOUT.get("MSH"), (Segment) messageOUT.get("PID"));
		PixPatientDto patientInDbAA = CommonTests.retrievePixPatient(patientAA);
		CommonTests.checkPixs(patientAA.getPix(), patientInDbAA.getPix());
	

	}
}
