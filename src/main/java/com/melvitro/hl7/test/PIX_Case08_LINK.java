/*
 * Drives a PIX feed scenario end to end: four patients are created with A28 messages and three
 * LINK A24 messages are sent, each over the inherited hl7conn initiator, and after every feed the
 * stored records are read back and checked. Each step keeps the same order: send and receive,
 * pause for TIMEOUT_BETWEEN_FEEDS, validate the response against the request, then re-read
 * patients by primary key so the assertions see current dominance and link groups. The expected
 * outcome is that linking AA with BB, then CC into that group, leaves one group with only CC
 * dominant. The two later messages that name DD must leave DD in no group with the others and
 * still dominant.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.test.feeds.FD066_A28_Patient_Pink_Floyd_K377;
import com.melvitro.hl7.test.feeds.FD067_A28_Patient_Floyd_Pink_K382;
import com.melvitro.hl7.test.feeds.FD068_LINK_A24_Patient_PinkFloyd_FloydPink;
import com.melvitro.hl7.test.feeds.FD068b_LINK_A24_Patient_PinkFloyd_RogerWaters;
import com.melvitro.hl7.test.feeds.FD068c_LINK_A24_Patient_PinkFloyd_DavidGilmour;
import com.melvitro.hl7.test.feeds.FD068d_LINK_A24_Patient_FloydPink_DavidGilmour;
import com.melvitro.hl7.test.feeds.FD069_A28_Patient_Roger_Waters_K400;
import com.melvitro.hl7.test.feeds.FD070_A28_Patient_Gilmour_K382;

import org.junit.Assert;
import org.junit.Test;

public class PIX_Case08_LINK extends Case_General {
	@Test
	public void test() throws Exception {
		Message outbound, inbound;
		// Each patientXX is built from the outgoing message alone, while patientInDbXX is the
		// stored record; the stored copies are snapshots and are re-read by primary key whenever a
		// later feed may have changed them.
		PixPatientDto patientAA, patientBB, patientCC, patientDD, patientInDbAA, patientInDbBB, patientInDbCC, patientInDbDD;

		// Create and insert new Patient "Pink Floyd ID 377"
		outbound = FD066_A28_Patient_Pink_Floyd_K377.getMessage();
		// Sends the A28 synchronously; the returned message is the acknowledgement that
		// ValidateInOut compares with the request.
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		// The database reads below run only after this pause, so they see the state the server
		// left after handling the feed.
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		// Builds the expected patient from the MSH and PID segments that were sent, which gives
		// the identifiers used to look up the stored record and the PIX list it must carry.
		patientAA = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
		patientInDbAA = CommonTests.retrievePixPatient(patientAA);
		// Compares the identifier list sent with the one stored.
		CommonTests.checkPixs(patientAA.getPix(), patientInDbAA.getPix());

		// Create and insert new Patient "Floyd Pink ID 382"
		outbound = FD067_A28_Patient_Floyd_Pink_K382.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		patientBB = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
		patientInDbBB = CommonTests.retrievePixPatient(patientBB);
		CommonTests.checkPixs(patientBB.getPix(), patientInDbBB.getPix());

		// AA's stored copy was read before BB was inserted, so it is fetched again by primary key
		// to check that inserting BB left AA dominant; BB was just read and needs no refresh.
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		Assert.assertTrue("Patient Patient_Pink_Floyd_K377 should be dominant", patientInDbAA.isDominant());
		Assert.assertTrue("Patient Patient_Floyd_Pink_K382 should  be dominant", patientInDbBB.isDominant());

		// Check that the patients are not linked

		Assert.assertFalse("Patients AA and BB should NOT be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB));

		// Now inject linking message LINK_A24 "Pink Floyd ID 377" +
		// "Floyd Pink ID 382"
		outbound = FD068_LINK_A24_Patient_PinkFloyd_FloydPink.getMessage();
		// This A24 names AA and BB, so afterwards both stored copies are stale and are re-read
		// before checking.
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		// Dominant should be switched
		Assert.assertFalse("Patient Patient_Pink_Floyd_K377 should NOT be dominant", patientInDbAA.isDominant());
		// After linking, dominance moves from AA to BB (K377 becomes non-dominant, K382 stays
		// dominant), and the pair must appear both as one link group and as a declared-same entry.
		Assert.assertTrue("Patient Patient_Floyd_Pink_K382 should be dominant", patientInDbBB.isDominant());
		// Check if linked
		Assert.assertTrue("Patients Patient_Pink_Floyd_K377 and Patient_Floyd_Pink_K382 should be Linked",
				CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbAA));
		// Check, that the same-declared list was updated
		Assert.assertTrue("Patients Patient_Pink_Floyd_K377 and Patient_Floyd_Pink_K382 should be inserted in the Declared Same list",
				CommonTests.checkifDeclaredSameExists(patientInDbAA, patientInDbBB));

		// Create and insert new Patient "Roger Waters ID 400"
		outbound = FD069_A28_Patient_Roger_Waters_K400.getMessage();
		// CC is inserted on its own and must start dominant and outside the AA/BB group, which is
		// checked before it is linked.
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		patientCC = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
		patientInDbCC = CommonTests.retrievePixPatient(patientCC);
		CommonTests.checkPixs(patientCC.getPix(), patientInDbCC.getPix());

		// AA and BB are re-read to confirm that the plain insert of CC did not alter their
		// dominance or link.
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		Assert.assertFalse("Patient Patient_Pink_Floyd_K377 should not be dominant", patientInDbAA.isDominant());
		Assert.assertTrue("Patient Patient_Floyd_Pink_K382 should be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("Patient Patient_Roger_Waters_K400 should be dominant", patientInDbCC.isDominant());

		// Check that AA and BB are linked and CC is not linked to them

		Assert.assertTrue("Patients AA and BB should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB));
		Assert.assertFalse("Patients BB and CC should NOT be Linked", CommonTests.areInTheSameLinkGroup(patientInDbCC, patientInDbBB));
		Assert.assertFalse("Patients AA and CC should NOT be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbCC));

		// Now inject another linking message, but a new nomination this time:
		// Roger Waters 400 + Linked Floyd Pink (equivalent to Pink Floyd
		// nomination)
		outbound = FD068b_LINK_A24_Patient_PinkFloyd_RogerWaters.getMessage();
		// This A24 pairs AA, already non-dominant, with CC; CC joins the group and takes dominance
		// from BB, so the group of three ends with only CC dominant.
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		// All three are re-read because the link may change any member of the group.
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		patientInDbCC = CommonTests.retrievePixPatient(patientInDbCC.getPk());

		Assert.assertFalse("Patient Patient_Pink_Floyd_K377 should NOT be dominant", patientInDbAA.isDominant());
		Assert.assertFalse("Patient Patient_Floyd_Pink_K382 should NOT be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("Patient Patient_Roger_Waters_K400 should be dominant", patientInDbCC.isDominant());

		// Every pair among AA, BB and CC must share a group, and AA with CC must also be recorded
		// as declared same.
		Assert.assertTrue("Patients AA and BB should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB));
		Assert.assertTrue("Patients AA and CC should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbCC, patientInDbBB));
		Assert.assertTrue("Patients BB and CC should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbCC));
		// Check, that the same-declared list was updated
		Assert.assertTrue("Patients Patient_Pink_Floyd_K377 and Patient_Roger_Waters_K400 should be inserted in the Declared Same list",
				CommonTests.checkifDeclaredSameExists(patientInDbAA, patientInDbCC));

		// Create and insert new Patient "David Gilmour ID 382"
		outbound = FD070_A28_Patient_Gilmour_K382.getMessage();
		// DD is another standalone insert; it must be dominant and in no group with AA, BB or CC.
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		patientDD = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
		patientInDbDD = CommonTests.retrievePixPatient(patientDD);
		CommonTests.checkPixs(patientDD.getPix(), patientInDbDD.getPix());

		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		patientInDbCC = CommonTests.retrievePixPatient(patientInDbCC.getPk());

		// The three-patient group is re-checked to show that inserting DD left it unchanged.
		Assert.assertFalse("Patient Patient_Pink_Floyd_K377 should NOT be dominant", patientInDbAA.isDominant());
		Assert.assertFalse("Patient Patient_Floyd_Pink_K382 should NOT be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("Patient Patient_Roger_Waters_K400 should be dominant", patientInDbCC.isDominant());
		Assert.assertTrue("Patient Patient_Gilmour_K382 should be dominant", patientInDbDD.isDominant());

		Assert.assertTrue("Patients AA and BB should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB));
		Assert.assertTrue("Patients AA and CC should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbCC, patientInDbBB));
		Assert.assertTrue("Patients BB and CC should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbCC));
		// These assertions require DD to stay outside the AA/BB/CC group.
		Assert.assertFalse("Patients AA and DD should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbDD));
		Assert.assertFalse("Patients BB and DD should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbDD));
		Assert.assertFalse("Patients CC and DD should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbCC, patientInDbDD));

		// Now inject another linking message, but a new nomination this time:
		// Pink 377 + David Gilmour (equivalent to David Gilmour/Roger Waters
		// nomination)
		outbound = FD068c_LINK_A24_Patient_PinkFloyd_DavidGilmour.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		// The third A24 pairs AA with DD; ValidateInOut is given false here, as for the next link
		// message, and the state checked afterwards is the same as before it, with DD still
		// dominant and separate.
		new ValidateInOut(outbound, inbound, false).validate();
		// All four are re-read, DD included, since this message names it.
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		patientInDbCC = CommonTests.retrievePixPatient(patientInDbCC.getPk());
		patientInDbDD = CommonTests.retrievePixPatient(patientInDbDD.getPk());

		Assert.assertFalse("Patient Patient_Pink_Floyd_K377 should NOT be dominant", patientInDbAA.isDominant());
		Assert.assertFalse("Patient Patient_Floyd_Pink_K382 should NOT be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("Patient Patient_Roger_Waters_K400 should be dominant", patientInDbCC.isDominant());
		Assert.assertTrue("Patient Patient_Gilmour_K382 should be dominant", patientInDbDD.isDominant());

		Assert.assertTrue("Patients AA and BB should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB));
		Assert.assertTrue("Patients AA and CC should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbCC, patientInDbBB));
		Assert.assertTrue("Patients BB and CC should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbCC));
		Assert.assertFalse("Patients AA and DD should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbDD));
		Assert.assertFalse("Patients BB and DD should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbDD));
		Assert.assertFalse("Patients CC and DD should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbCC, patientInDbDD));

		// Now inject another linking message, but a new nomination this time:
		// Floyd Pink 382 + David Gilmour 382 (equivalent to Pink Floyd/Roger
		// Waters + Pink Floyd/David Gilmour nomination)
		outbound = FD068d_LINK_A24_Patient_FloydPink_DavidGilmour.getMessage();
		// The last A24 pairs BB, non-dominant in the large group, with DD; the expected result
		// again equals the previous state, with CC and DD each dominant in separate groups.
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound, false).validate();
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		patientInDbCC = CommonTests.retrievePixPatient(patientInDbCC.getPk());
		patientInDbDD = CommonTests.retrievePixPatient(patientInDbDD.getPk());

		Assert.assertFalse("Patient Patient_Pink_Floyd_K377 should NOT be dominant", patientInDbAA.isDominant());
		Assert.assertFalse("Patient Patient_Floyd_Pink_K382 should NOT be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("Patient Patient_Roger_Waters_K400 should be dominant", patientInDbCC.isDominant());
		Assert.assertTrue("Patient Patient_Gilmour_K382 should be dominant", patientInDbDD.isDominant());

		Assert.assertTrue("Patients AA and BB should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB));
		Assert.assertTrue("Patients AA and CC should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbCC, patientInDbBB));
		Assert.assertTrue("Patients BB and CC should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbCC));
		// At the end of the run, no pair that includes DD may share a link group.
		Assert.assertFalse("Patients AA and DD should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbDD));
		Assert.assertFalse("Patients BB and DD should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbDD));
		Assert.assertFalse("Patients CC and DD should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbCC, patientInDbDD));
	}
}
