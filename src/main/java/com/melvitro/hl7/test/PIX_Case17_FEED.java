/*
 * Runs an end-to-end PIX feed scenario over one HL7 connection. Five prebuilt messages are sent in
 * order and each reply is checked with ValidateInOut. For the first four messages, the PID is
 * mapped to a PixPatientDto and compared with the stored record that CommonTests retrieves for it.
 * After each pair of feeds for the same person, the stored records are reloaded by primary key to
 * check which one is dominant and that the two share a link group. The fifth message is followed
 * by a reload of all four records and a final set of dominance and link assertions.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.test.feeds.FD144_A28_Al_Capone_K382;
import com.melvitro.hl7.test.feeds.FD145_A28_Al_Capone_K400;
import com.melvitro.hl7.test.feeds.FD146_A28_Dion_O_Banion_K382;
import com.melvitro.hl7.test.feeds.FD147_A28_Dion_O_Banion_K400;
import com.melvitro.hl7.test.feeds.FD148_A31_Dion_O_Banion_K382;

import org.junit.Assert;
import org.junit.Test;

/**
 * hl7conn and TIMEOUT_BETWEEN_FEEDS are not declared here, so they are inherited from Case_General
 * or one of its parents.
 */
public class PIX_Case17_FEED extends Case_General {

	/**
	 * Each step builds on the state stored by the earlier feeds, so the sequence only holds in
	 * this order, and the first failed assertion stops every remaining feed.
	 */
	@Test
	public void test() throws Exception {

		// -------------------------------------------------------------
		// SEND OUT THE FIRST MESSAGE - A28 Al Capone (K382)
		// -------------------------------------------------------------

		Message outbound = FD144_A28_Al_Capone_K382.getMessage();
		// Send message out and get response
		Message inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		// Waits TIMEOUT_BETWEEN_FEEDS milliseconds after the reply, so the checks that read stored
		// state run after that fixed delay.
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		ValidateInOut v = new ValidateInOut(outbound, inbound);
		// Requires an AA reply whose MSA-2 echoes this message's MSH-10; any mismatch fails the
		// test before the record lookup.
		v.validate();

		// Mapping to Dto
		PixPatientDto patientCapone382 = HL72DTO.mapPID2PixPatient(
				(Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));

		// Retrieve stored A28
		PixPatientDto patientInDbCapone382 = CommonTests
				.retrievePixPatient(patientCapone382);
		// Compares the identifiers mapped from the outbound PID with those on the stored record
		// found for it.
		CommonTests.checkPixs(patientCapone382.getPix(),
				patientInDbCapone382.getPix());

		// ---------------------------------------------------------------
		// SEND OUT THE SECOND MESSAGE - A28 Al Capone (K400)
		// ---------------------------------------------------------------

		outbound = FD145_A28_Al_Capone_K400.getMessage();
		// Send message out and get response
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

		// The same ValidateInOut variable is rebuilt for each feed because one instance is bound
		// to a single request and reply.
		v = new ValidateInOut(outbound, inbound);
		v.validate();

		// Mapping to Dto
		PixPatientDto patientCapone400 = HL72DTO.mapPID2PixPatient(
				(Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));

		// Retrieve stored A28
		PixPatientDto patientInDbCapone400 = CommonTests
				.retrievePixPatient(patientCapone400);

		CommonTests.checkPixs(patientCapone400.getPix(),
				patientInDbCapone400.getPix());

		// The K382 copy was fetched before the second feed, so it cannot show what storing K400
		// changed; it is reloaded by primary key before its dominance is asserted.
		patientInDbCapone382 = CommonTests.retrievePixPatient(patientInDbCapone382.getPk());

		// Uses the K400 record as loaded right after its own feed; the expected outcome is that
		// the later K400 record is dominant and the K382 record is not.
		Assert
				.assertTrue("patientCapone400 should be dominant",
						patientInDbCapone400.isDominant());

		Assert
				.assertFalse("patientCapone382 shouldn't be dominant",
						patientInDbCapone382.isDominant());

		// Both arguments are post-second-feed copies, so the link-group check sees the state after
		// both Capone feeds.
		Assert
				.assertTrue(
						"patientCapone382 and patientCapone400 should be Linked",
						CommonTests.areInTheSameLinkGroup(
								patientInDbCapone400, patientInDbCapone382));

		// ---------------------------------------------------------------
		// NOW SEND OUT THE THIRD MESSAGE - A28 Dion_O_Banion_K382
		// ---------------------------------------------------------------
		Message BanionoutBound = FD146_A28_Dion_O_Banion_K382.getMessage();

		// Send message out and get response
		Message Banioninbound = hl7conn.getInitiator()
				.sendAndReceive(BanionoutBound);
		// The third and fourth feeds repeat the Capone pattern for a second person, producing a
		// separate K382/K400 pair with its own dominance and link.
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

		// Validate the message
		ValidateInOut validBanion = new ValidateInOut(BanionoutBound,
				Banioninbound);
		validBanion.validate();

		// Mapping to Dto
		PixPatientDto patientBanion382 = HL72DTO.mapPID2PixPatient(
				(Segment) BanionoutBound.get("MSH"),
				(Segment) BanionoutBound.get("PID"));

		// Retrieve stored A28
		PixPatientDto patientInDbBanion382 = CommonTests
				.retrievePixPatient(patientBanion382);

		CommonTests.checkPixs(patientBanion382.getPix(),
				patientInDbBanion382.getPix());

		// ----------------------------------------------------------------
		// NOW SEND OUT THE FOURTH MESSAGE - A28 Dion_O_Banion_K400
		// ----------------------------------------------------------------
		BanionoutBound = FD147_A28_Dion_O_Banion_K400.getMessage();

		// Send message out and get response
		Banioninbound = hl7conn.getInitiator().sendAndReceive(BanionoutBound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

		// Validate the message
		validBanion = new ValidateInOut(BanionoutBound, Banioninbound);
		validBanion.validate();

		// Mapping to Dto
		PixPatientDto patientBanion400 = HL72DTO.mapPID2PixPatient(
				(Segment) BanionoutBound.get("MSH"),
				(Segment) BanionoutBound.get("PID"));

		// Retrieve stored A28
		PixPatientDto patientInDbBanion400 = CommonTests
				.retrievePixPatient(patientBanion400);

		CommonTests.checkPixs(patientBanion400.getPix(),
				patientInDbBanion400.getPix());

		// Reloaded for the same reason as the Capone K382 record: the earlier copy predates the
		// K400 feed.
		patientInDbBanion382 = CommonTests.retrievePixPatient(patientInDbBanion382.getPk());

		Assert
				.assertTrue("patientBanion400 should be dominant",
						patientInDbBanion400.isDominant());

		Assert
				.assertFalse("patientBanion382 shouldn't be dominant",
						patientInDbBanion382.isDominant());

		Assert
				.assertTrue(
						"patientBanion382 and patientBanion400 should be Linked",
						CommonTests.areInTheSameLinkGroup(
								patientInDbBanion400, patientInDbBanion382));

		// ---------------------------------------------------------------------------------------------
		// NOW SEND OUT THE FIFTH MESSAGE - A31 Dion_O_Banion_K382
		// ---------------------------------------------------------------------------------------------
		BanionoutBound = FD148_A31_Dion_O_Banion_K382.getMessage();

		// Send message out and get response
		Banioninbound = hl7conn.getInitiator().sendAndReceive(BanionoutBound);
		// The reply to the fifth feed is only validated; no DTO is mapped, because every record is
		// reloaded by key afterwards.
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);

		// Validate the message
		validBanion = new ValidateInOut(BanionoutBound, Banioninbound);
		validBanion.validate();

		//
		// Retrieve the complete structure (de-serialized) from the DB
		//
		patientInDbCapone382 = CommonTests.retrievePixPatient(patientInDbCapone382.getPk());
		// All four records are reloaded, since the fifth feed may have changed any of them and
		// every earlier copy predates it.
		patientInDbCapone400 = CommonTests.retrievePixPatient(patientInDbCapone400.getPk());
		patientInDbBanion382 = CommonTests.retrievePixPatient(patientInDbBanion382.getPk());
		patientInDbBanion400 = CommonTests.retrievePixPatient(patientInDbBanion400.getPk());

		// After the fifth feed the test expects both Capone records to be dominant and no longer
		// in one link group, while the Banion pair keeps K400 dominant and stays linked; check 5
		// passes the Banion K400 record and the Capone K382 record to the link-group test.
		Assert
				.assertTrue("patientCapone400 should be dominant",
						patientInDbCapone400.isDominant());
		//CHECK 1
		Assert
				.assertTrue("patientCapone382 should be dominant",
						patientInDbCapone382.isDominant());
		
		//CHECK 2
		Assert
				.assertTrue("patientBanion400 should be dominant",
						patientInDbBanion400.isDominant());
		
		//CHECK 3
		Assert
				.assertFalse("patientBanion382 shouldn't be dominant",
						patientInDbBanion382.isDominant());
		//CHECK 4
		Assert
				.assertTrue(
						"patientBanion382 and patientBanion400 should be Linked",
						CommonTests.areInTheSameLinkGroup(
								patientInDbBanion400, patientInDbBanion382));

		//CHECK 5
		Assert
				.assertFalse(
						"patientBanion382 and patientCapone382 should not be Linked",
						CommonTests.areInTheSameLinkGroup(
								patientInDbBanion400, patientInDbCapone382));

		//CHECK 6
		Assert
				.assertFalse(
						"patientCapone400 and patientCapone382 should not be Linked",
						CommonTests.areInTheSameLinkGroup(
								patientInDbCapone400, patientInDbCapone382));
	}
}
