/*
 * Drives a PIX server through a fixed sequence of HL7 patient feeds and checks, after each one,
 * which stored records are dominant and which share a link group. Every feed takes the same path:
 * the message goes out over the hl7conn initiator, the test waits TIMEOUT_BETWEEN_FEEDS, the reply
 * is validated against the sent message, and records are then read back through CommonTests.
 * Before each block of asserts, stored records are fetched again by primary key, because later
 * feeds change the dominance and links of earlier records. Each step builds on the state left by
 * the ones before it, so moving or removing a feed changes what every later block must assert.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.test.feeds.FD021_A28_Patient_Schmidt_A_K377;
import com.melvitro.hl7.test.feeds.FD022_A28_Patient_Schmidt_B_K382_link;
import com.melvitro.hl7.test.feeds.FD023_A28_Patient_Schmidt_C_K400_link;
import com.melvitro.hl7.test.feeds.FD024_A28_Patient_Strauss_A_K377;
import com.melvitro.hl7.test.feeds.FD025_A28_Patient_Strauss_8_K382;
import com.melvitro.hl7.test.feeds.FD026_A31_Patient_Schmidt_A_K377;
import com.melvitro.hl7.test.feeds.FD027_A31_Patient_Schmidt_A_K377;
import com.melvitro.hl7.test.feeds.FD028_A31_Patient_Schmidt_C_K400_link;

import org.junit.Assert;
import org.junit.Test;

/**
 * hl7conn and TIMEOUT_BETWEEN_FEEDS are not declared in this class, so they come from
 * Case_General.
 */
public class PIX_Case02_FEED extends Case_General {

	@Test
	public void test() throws Exception{
		// Each feed reassigns both variables, so out always holds the message just sent and the
		// mapping calls below read the PID of the latest feed.
		Message out = null;
	    Message in = null;

	    // feed patient A to PIX
	    out = FD021_A28_Patient_Schmidt_A_K377.getMessage();
	    in = hl7conn.getInitiator().sendAndReceive(out); //feed A
	    // Pause before validating and querying, because the database reads that follow depend on
	    // the server having processed this feed.
	    Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
	    // Compares the received reply with the message that was sent; this is repeated after every
	    // feed.
	    new ValidateInOut(out, in).validate();
	    
	    // Maps the sent MSH and PID into a DTO, so the expected identifiers come from the same
	    // message that was fed rather than from separate constants.
	    PixPatientDto patientA = HL72DTO.mapPID2PixPatient((Segment)out.get("MSH"), (Segment)out.get("PID"));
	    // Looks up the stored record that matches the mapped patient; its primary key is used for
	    // every later fetch of this record.
	    PixPatientDto patientInDbA = CommonTests.retrievePixPatient(patientA);
	    // Compares the identifiers derived from the sent message with those held by the stored
	    // record.
	    CommonTests.checkPixs( patientA.getPix(), patientInDbA.getPix());
	    
	    
	    // feed patient B to PIX
	    out = FD022_A28_Patient_Schmidt_B_K382_link.getMessage();
	    in = hl7conn.getInitiator().sendAndReceive(out); //feed B
	    Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
	    new ValidateInOut(out, in).validate();
	    
	    PixPatientDto patientB = HL72DTO.mapPID2PixPatient((Segment)out.get("MSH"), (Segment)out.get("PID"));
	    PixPatientDto patientInDbB = CommonTests.retrievePixPatient(patientB);
	    CommonTests.checkPixs( patientB.getPix(), patientInDbB.getPix());

	    // check database state (dominants, links)
	    patientInDbA = CommonTests.retrievePixPatient(patientInDbA.getPk());
	    // Record A was fetched again just above, because feeding B changed its state; B's copy
	    // needs no refresh, since it was read after the last feed. Expected: B is dominant and A
	    // is in B's link group.
	    Assert.assertTrue("Patient Schimdt B should be dominant", patientInDbB.isDominant());
	    Assert.assertFalse("Patient Schimdt A shouldn't be dominant", patientInDbA.isDominant());
	    Assert.assertTrue("Patients Schimdt A and Schimdt B should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbA, patientInDbB));
	    
	    
	    
	    // feed patient C to PIX
	    out = FD023_A28_Patient_Schmidt_C_K400_link.getMessage();
	    in = hl7conn.getInitiator().sendAndReceive(out); //feed C
	    Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
	    new ValidateInOut(out, in).validate();
		
	    PixPatientDto patientC = HL72DTO.mapPID2PixPatient((Segment)out.get("MSH"), (Segment)out.get("PID"));
	    PixPatientDto patientInDbC = CommonTests.retrievePixPatient(patientC);
	    CommonTests.checkPixs( patientC.getPix(), patientInDbC.getPix());

	    // check database state (dominants, links)
	    patientInDbA = CommonTests.retrievePixPatient(patientInDbA.getPk());
	    // Both earlier records are refreshed; C was read after its own feed and is already
	    // current.
	    patientInDbB = CommonTests.retrievePixPatient(patientInDbB.getPk());
	    Assert.assertFalse("Patient AA shouldn't be dominant", patientInDbA.isDominant());
	    Assert.assertFalse("Patient AA shouldn't be dominant", patientInDbA.isDominant());
	    Assert.assertFalse("Patient Schimdt A shouldn't be dominant", patientInDbA.isDominant());
	    Assert.assertFalse("Patient Schimdt B shouldn't be dominant", patientInDbB.isDominant());
	    // Expected state after C: A, B and C form one link group, and C is the only dominant
	    // record in it.
	    Assert.assertTrue("Patient Schimdt C should be dominant", patientInDbC.isDominant());

	    Assert.assertTrue("Patients Schimdt A and Schimdt B should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbA, patientInDbB));
	    Assert.assertTrue("Patients Schimdt A and Schimdt C should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbA, patientInDbC));
	    Assert.assertTrue("Patients Schimdt B and Schimdt C should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbB, patientInDbC));
	    
	    
	    
	    // feed patient Strauss A to PIX
	    out = FD024_A28_Patient_Strauss_A_K377.getMessage();
	    in = hl7conn.getInitiator().sendAndReceive(out); //feed Strauss A
	    Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
	    new ValidateInOut(out, in).validate();
		
	    // A second family of records, fed the same way; nothing links it to the first family until
	    // the A31 updates below.
	    PixPatientDto patientStraussA = HL72DTO.mapPID2PixPatient((Segment)out.get("MSH"), (Segment)out.get("PID"));
	    PixPatientDto patientInDbStraussA = CommonTests.retrievePixPatient(patientStraussA);
	    CommonTests.checkPixs( patientStraussA.getPix(), patientInDbStraussA.getPix());

	    
	    // feed patient Strauss B to PIX
	    out = FD025_A28_Patient_Strauss_8_K382.getMessage();
	    in = hl7conn.getInitiator().sendAndReceive(out); //feed Strauss B
	    Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
	    new ValidateInOut(out, in).validate();
		
	    PixPatientDto patientStraussB = HL72DTO.mapPID2PixPatient((Segment)out.get("MSH"), (Segment)out.get("PID"));
	    PixPatientDto patientInDbStraussB = CommonTests.retrievePixPatient(patientStraussB);
	    CommonTests.checkPixs( patientStraussB.getPix(), patientInDbStraussB.getPix());
	    
	    // check database state (dominants, links)
	    patientInDbStraussA = CommonTests.retrievePixPatient(patientInDbStraussA.getPk());
	    Assert.assertFalse("Patient Strauss A shouldn't be dominant", patientInDbStraussA.isDominant());
	    // Same pattern as the first pair: the later-fed record is dominant and both are in one
	    // link group.
	    Assert.assertTrue("Patient Strauss B should be dominant", patientInDbStraussB.isDominant());
	    Assert.assertTrue("Patients Strauss A and Strauss B should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbStraussA, patientInDbStraussB));
	    
	    
	    
	    // feed A31 patient Schmidt A to PIX
	    out = FD026_A31_Patient_Schmidt_A_K377.getMessage();
	    in = hl7conn.getInitiator().sendAndReceive(out); //feed A31
	    Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
	    new ValidateInOut(out, in).validate();
	    
	    // check database state (dominants, links)
	    patientInDbA = CommonTests.retrievePixPatient(patientInDbA.getPk());
	    // All five records are refreshed, since an update may change any group. The A31 messages
	    // are never mapped or checked with checkPixs; only dominance and links are asserted.
	    patientInDbB = CommonTests.retrievePixPatient(patientInDbB.getPk());
	    patientInDbC = CommonTests.retrievePixPatient(patientInDbC.getPk());
	    patientInDbStraussA = CommonTests.retrievePixPatient(patientInDbStraussA.getPk());
	    patientInDbStraussB = CommonTests.retrievePixPatient(patientInDbStraussB.getPk());

	    // Expected state after the A31 for A: A leaves the group and is dominant on its own, B and
	    // C stay linked with C dominant, and the second family is unchanged.
	    Assert.assertTrue("Patient Schimdt A should be dominant", patientInDbA.isDominant());
	    Assert.assertFalse("Patient Schimdt B shouldn't be dominant", patientInDbB.isDominant());
	    Assert.assertTrue("Patient Schimdt C should be dominant", patientInDbC.isDominant());
	    Assert.assertFalse("Patient Strauss A shouldn't be dominant", patientInDbStraussA.isDominant());
	    Assert.assertTrue("Patient Strauss B should be dominant", patientInDbStraussB.isDominant());

	    Assert.assertFalse("Patients Schimdt A and Schimdt B shouldn't be Linked", CommonTests.areInTheSameLinkGroup(patientInDbA, patientInDbB));
	    Assert.assertFalse("Patients Schimdt A and Schimdt C shouldn't be Linked", CommonTests.areInTheSameLinkGroup(patientInDbA, patientInDbC));
	    Assert.assertTrue("Patients Schimdt B and Schimdt C should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbB, patientInDbC));

	    Assert.assertTrue("Patients Strauss A and Strauss B should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbStraussA, patientInDbStraussB));
	    Assert.assertFalse("Patients Schimdt A and Strauss A shouldn't be Linked", CommonTests.areInTheSameLinkGroup(patientInDbA, patientInDbStraussA));
	    Assert.assertFalse("Patients Schimdt A and Strauss B shouldn't be Linked", CommonTests.areInTheSameLinkGroup(patientInDbA, patientInDbStraussB));
	    
	    
	    // feed A31 patient Schmidt A to PIX again
	    out = FD027_A31_Patient_Schmidt_A_K377.getMessage();
	    in = hl7conn.getInitiator().sendAndReceive(out); //feed A31
	    Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
	    new ValidateInOut(out, in).validate();
	    
	    // check database state (dominants, links)
	    patientInDbA = CommonTests.retrievePixPatient(patientInDbA.getPk());
	    // Refresh again; the old copies show the state from before this feed.
	    patientInDbB = CommonTests.retrievePixPatient(patientInDbB.getPk());
	    patientInDbC = CommonTests.retrievePixPatient(patientInDbC.getPk());
	    patientInDbStraussA = CommonTests.retrievePixPatient(patientInDbStraussA.getPk());
	    patientInDbStraussB = CommonTests.retrievePixPatient(patientInDbStraussB.getPk());

	    // Expected state after the second A31 for A: A, B and C are one group again with A as its
	    // only dominant record, so C is no longer dominant.
	    Assert.assertTrue("Patient Schimdt A should be dominant", patientInDbA.isDominant());
	    Assert.assertFalse("Patient Schimdt B shouldn't be dominant", patientInDbB.isDominant());
	    Assert.assertFalse("Patient Schimdt C shouldn't be dominant", patientInDbC.isDominant());
	    Assert.assertFalse("Patient Strauss A shouldn't be dominant", patientInDbStraussA.isDominant());
	    Assert.assertTrue("Patient Strauss B should be dominant", patientInDbStraussB.isDominant());

	    Assert.assertTrue("Patients Schimdt A and Schimdt B should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbA, patientInDbB));
	    Assert.assertTrue("Patients Schimdt A and Schimdt C should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbA, patientInDbC));
	    Assert.assertTrue("Patients Schimdt B and Schimdt C should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbB, patientInDbC));

	    Assert.assertTrue("Patients Strauss A and Strauss B should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbStraussA, patientInDbStraussB));
	    Assert.assertFalse("Patients Schimdt A and Strauss A shouldn't be Linked", CommonTests.areInTheSameLinkGroup(patientInDbA, patientInDbStraussA));
	    Assert.assertFalse("Patients Schimdt A and Strauss B shouldn't be Linked", CommonTests.areInTheSameLinkGroup(patientInDbA, patientInDbStraussB));
	    

	    // feed A31 patient Schmidt C to PIX	
	    out = FD028_A31_Patient_Schmidt_C_K400_link.getMessage();
	    in = hl7conn.getInitiator().sendAndReceive(out); //feed A31
	    Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
	    new ValidateInOut(out, in).validate();
	    
	    // check database state (dominants, links)
	    patientInDbA = CommonTests.retrievePixPatient(patientInDbA.getPk());
	    // Refresh after the A31 for C, for the same reason.
	    patientInDbB = CommonTests.retrievePixPatient(patientInDbB.getPk());
	    patientInDbC = CommonTests.retrievePixPatient(patientInDbC.getPk());
	    patientInDbStraussA = CommonTests.retrievePixPatient(patientInDbStraussA.getPk());
	    patientInDbStraussB = CommonTests.retrievePixPatient(patientInDbStraussB.getPk());

	    // Expected state after the A31 for C: C leaves A and B, which stay linked with A dominant.
	    // C joins the second family's group as its dominant record, so that family's B record is
	    // no longer dominant.
	    Assert.assertTrue("Patient Schimdt A should be dominant", patientInDbA.isDominant());
	    Assert.assertFalse("Patient Schimdt B shouldn't be dominant", patientInDbB.isDominant());
	    Assert.assertTrue("Patient Schimdt C should be dominant", patientInDbC.isDominant());
	    Assert.assertFalse("Patient Strauss A shouldn't be dominant", patientInDbStraussA.isDominant());
	    Assert.assertFalse("Patient Strauss B shouldn't be dominant", patientInDbStraussB.isDominant());

	    Assert.assertTrue("Patients Schimdt A and Schimdt B should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbA, patientInDbB));
	    Assert.assertFalse("Patients Schimdt A and Schimdt C shouldn't be Linked", CommonTests.areInTheSameLinkGroup(patientInDbA, patientInDbC));
	    Assert.assertFalse("Patients Schimdt B and Schimdt C shouldn't be Linked", CommonTests.areInTheSameLinkGroup(patientInDbB, patientInDbC));

	    Assert.assertTrue("Patients Strauss A and Strauss B should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbStraussA, patientInDbStraussB));
	    Assert.assertTrue("Patients Schimdt C and Strauss A shouldn't be Linked", CommonTests.areInTheSameLinkGroup(patientInDbC, patientInDbStraussA));
	    Assert.assertTrue("Patients Schimdt C and Strauss B shouldn't be Linked", CommonTests.areInTheSameLinkGroup(patientInDbC, patientInDbStraussB));
	}

}
