/*
 * Builds two linked pairs by plain A28 inserts, Gruene 377 with Gruene 382 and Roten 400 with
 * Roten 377. It then sends an A31 update notification over the separate hl7connUpdateNotification
 * connection and checks how the groups are rearranged. Each insert is validated, mapped from its
 * MSH and PID, and matched against the stored PIX list; earlier stored copies are re-read by
 * primary key whenever a later feed may have changed them. After the notification Gruene 382 must
 * be gone, Gruene 377 must be linked under a dominant Roten 400, and Roten 377 must stand alone
 * and dominant.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.test.feeds.FD091_A28_Patient_Gruene_A_K377;
import com.melvitro.hl7.test.feeds.FD092_A28_Patient_Gruene_B_K382_link;
import com.melvitro.hl7.test.feeds.FD093_A28_Patient_Roten_A_K400;
import com.melvitro.hl7.test.feeds.FD094_A28_Patient_Roten_8_K377;
import com.melvitro.hl7.test.feeds.FD095_A31_NOTIFICATION_Gruene377_Roten400;

import org.junit.Assert;
import org.junit.Test;

public class PIX_Case10_NOTIFICATION extends Case_General {
	@Test
	public void test() throws Exception {
		Message outbound, inbound;
		PixPatientDto patientGruene377, patientGruene382, patientRoten400, patientRoten377, patientInDbGruene377, patientInDbGruene382, patientInDbRoten400, patientInDbRoten377;

		// Create and insert new Patient "Gruene ID 377"
		outbound = FD091_A28_Patient_Gruene_A_K377.getMessage();
		// Each insert is sent over hl7conn and followed by the fixed pause before the database is
		// read.
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		patientGruene377 = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
		patientInDbGruene377 = CommonTests.retrievePixPatient(patientGruene377);
		CommonTests.checkPixs(patientGruene377.getPix(), patientInDbGruene377.getPix());

		// Create and insert new Patient "Gruene ID 382"
		outbound = FD092_A28_Patient_Gruene_B_K382_link.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		patientGruene382 = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
		patientInDbGruene382 = CommonTests.retrievePixPatient(patientGruene382);
		CommonTests.checkPixs(patientGruene382.getPix(), patientInDbGruene382.getPix());

		// No link message is sent, yet inserting Gruene 382 must already make 377 non-dominant and
		// link the two, so 377's earlier snapshot is refreshed before checking.
		patientInDbGruene377 = CommonTests.retrievePixPatient(patientInDbGruene377.getPk());
		Assert.assertFalse("Patient Gruene 377 shouldn't be dominant", patientInDbGruene377.isDominant());
		Assert.assertTrue("Patient Gruene 382 should be dominant", patientInDbGruene382.isDominant());

		// Check that the patients are linked

		Assert.assertTrue("Patients Gruene 377 and Gruene 382 should be Linked",
				CommonTests.areInTheSameLinkGroup(patientInDbGruene377, patientInDbGruene382));

		// Create and insert new Patient "Roten ID 400"
		outbound = FD093_A28_Patient_Roten_A_K400.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		patientRoten400 = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
		patientInDbRoten400 = CommonTests.retrievePixPatient(patientRoten400);
		CommonTests.checkPixs(patientRoten400.getPix(), patientInDbRoten400.getPix());

		// Create and insert new Patient "Roten ID 377"
		outbound = FD094_A28_Patient_Roten_8_K377.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		patientRoten377 = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
		patientInDbRoten377 = CommonTests.retrievePixPatient(patientRoten377);
		CommonTests.checkPixs(patientRoten377.getPix(), patientInDbRoten377.getPix());

		// Same pattern for the second pair: the later insert, Roten 377, becomes dominant over
		// Roten 400.
		patientInDbRoten400 = CommonTests.retrievePixPatient(patientInDbRoten400.getPk());
		Assert.assertFalse("Patient Roten 400 shouldn't be dominant", patientInDbRoten400.isDominant());
		Assert.assertTrue("Patient Roten 377 should be dominant", patientInDbRoten377.isDominant());

		// Check that the patients are linked

		Assert.assertTrue("Patients Roten 400 and Gruene 377 should be Linked",
				CommonTests.areInTheSameLinkGroup(patientInDbRoten400, patientInDbRoten377));

		// Now feed an update notification for Gruene ID 377 and Roten ID 400
		outbound = FD095_A31_NOTIFICATION_Gruene377_Roten400.getMessage();
		// The notification goes through its own connection rather than hl7conn.
		inbound = hl7connUpdateNotification.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();

		// Gruene 382 is not re-read, since it is expected to no longer exist; its primary key from
		// the earlier snapshot is used for the existence check below.
		patientInDbGruene377 = CommonTests.retrievePixPatient(patientInDbGruene377.getPk());
		patientInDbRoten377 = CommonTests.retrievePixPatient(patientInDbRoten377.getPk());
		patientInDbRoten400 = CommonTests.retrievePixPatient(patientInDbRoten400.getPk());

		Assert.assertFalse("Patient Gruene382 should disappear after notification", CommonTests.patientExists(patientInDbGruene382.getPk()));
		Assert.assertFalse("Patient Gruene 377 shouldn't be dominant", patientInDbGruene377.isDominant());
		Assert.assertTrue("Patient Roten 400 should be dominant", patientInDbRoten400.isDominant());
		// Roten 377, left alone, remains dominant, while Roten 400 becomes the dominant member of
		// its new group with Gruene 377.
		Assert.assertTrue("Patient Roten 377 should be dominant", patientInDbRoten377.isDominant());

		// Gruene 377 now belongs with Roten 400, and Roten 377 is split off from both.
		Assert.assertTrue("Patients Gruene 377 and Roten 400 should be Linked",
				CommonTests.areInTheSameLinkGroup(patientInDbGruene377, patientInDbRoten400));
		Assert.assertFalse("Patients Gruene 377 and Roten 377 shouldn't be Linked",
				CommonTests.areInTheSameLinkGroup(patientInDbGruene377, patientInDbRoten377));
		Assert.assertFalse("Patients Roten 400 and Roten 377 shouldn't be Linked",
				CommonTests.areInTheSameLinkGroup(patientInDbRoten400, patientInDbRoten377));

	}
}
