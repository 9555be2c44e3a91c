/*
 * Checks the unlink behaviour of a patient-identity receiver by feeding three A28 registrations,
 * an unlink message and an A31 update. It sends each message over the inherited hl7conn, waits
 * TIMEOUT_BETWEEN_FEEDS and validates the reply. After each step it re-reads all stored patients
 * by primary key and asserts dominance, link-group membership and, after the unlink,
 * declared-different pairs. The order matters: the unlink is checked against the link group that
 * the three registrations built.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.test.feeds.FD061_A28_Patient_ZZTop_A_K377;
import com.melvitro.hl7.test.feeds.FD062_A28_Patient_ZZTop_B_K382;
import com.melvitro.hl7.test.feeds.FD063_A28_Patient_ZZTop_C_K400;
import com.melvitro.hl7.test.feeds.FD064_UNLINK_A28_Patient_ZZTop_A_K377;
import com.melvitro.hl7.test.feeds.FD065_A31_Patient_ZZTop_A_K377;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test</br>
 * A28 Patient_ZZTop_A_K377</br>
 * A28 Patient_ZZTop_B_K382</br>
 * A28 Patient_ZZTop_C_K400</br>
 * UNLINK A28 Patient_ZZTop_A_K377 == Patient_ZZTop_B_K382</br>
 * A31 Patient_ZZTop_A_K377</br>
 */

public class PIX_Case07_UNLINK extends Case_General{

	/**
	 * One method holds the whole scenario, because each assertion depends on the links and flags
	 * stored by the preceding feeds.
	 */
	@Test
	public void test() throws Exception{
		// Patient A; its stored row's primary key is used for every later refresh.
		Message outbound = FD061_A28_Patient_ZZTop_A_K377.getMessage();
		Message inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		PixPatientDto patientAA = HL72DTO.mapPID2PixPatient((Segment)outbound.get("MSH"), (Segment)outbound.get("PID"));
		PixPatientDto patientInDbAA = CommonTests.retrievePixPatient(patientAA);
		CommonTests.checkPixs(patientAA.getPix(), patientInDbAA.getPix());
		outbound = FD062_A28_Patient_ZZTop_B_K382.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		PixPatientDto patientBB = HL72DTO.mapPID2PixPatient((Segment)outbound.get("MSH"), (Segment)outbound.get("PID"));
		PixPatientDto patientInDbBB = CommonTests.retrievePixPatient(patientBB);
		CommonTests.checkPixs(patientBB.getPix(), patientInDbBB.getPix());
		// A is re-read because B's registration changes A's stored dominance.
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		// After B arrives, B is dominant, A is not, and both share a link group.
		Assert.assertTrue("Patient Patient_ZZTop_B_K382 should be dominant", patientInDbBB.isDominant());
		Assert.assertFalse("Patient Patient_ZZTop_A_K377 should NOT be dominant", patientInDbAA.isDominant());
		Assert.assertTrue("Patients AA and BB should be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbBB));
		// Patient C is registered; A and B are refreshed so the assertions see the state C's
		// arrival produced.
		outbound = FD063_A28_Patient_ZZTop_C_K400.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		PixPatientDto patientCC = HL72DTO.mapPID2PixPatient((Segment)outbound.get("MSH"), (Segment)outbound.get("PID"));
		PixPatientDto patientInDbCC = CommonTests.retrievePixPatient(patientCC);
		CommonTests.checkPixs(patientCC.getPix(), patientInDbCC.getPix());
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		// After C only C is dominant, and every pair is asserted to be in the same link group, so
		// all three form one group.
		Assert.assertFalse("Patient Patient_ZZTop_B_K382 should NOT be dominant", patientInDbBB.isDominant());
		Assert.assertFalse("Patient Patient_ZZTop_A_K377 should NOT be dominant", patientInDbAA.isDominant());
		Assert.assertTrue("Patient Patient_ZZTop_C_K400 should be dominant", patientInDbCC.isDominant());
		Assert.assertTrue("Patients Patient_ZZTop_A_K377 and Patient_ZZTop_B_K382 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbAA));
		Assert.assertTrue("Patients Patient_ZZTop_B_K382 and Patient_ZZTop_C_K400 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbCC));
		Assert.assertTrue("Patients Patient_ZZTop_A_K377 and Patient_ZZTop_C_K400 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbCC));	
		

		// The unlink message creates no new patient, so no DTO is mapped; all three rows are just
		// re-read by primary key.
		outbound = FD064_UNLINK_A28_Patient_ZZTop_A_K377.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		patientInDbCC = CommonTests.retrievePixPatient(patientInDbCC.getPk());
		// After the unlink, A and C are dominant and B is not; A leaves the group while B and C
		// stay linked.
		Assert.assertTrue("Patient Patient_ZZTop_A_K377 should be dominant", patientInDbAA.isDominant());
		Assert.assertFalse("Patient Patient_ZZTop_B_K382 should NOT be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("Patient Patient_ZZTop_C_K400 should be dominant", patientInDbCC.isDominant());	
		Assert.assertFalse("Patients Patient_ZZTop_A_K377 and Patient_ZZTop_B_K382 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbAA));
		Assert.assertTrue("Patients Patient_ZZTop_B_K382 and Patient_ZZTop_C_K400 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbCC));
		Assert.assertFalse("Patients Patient_ZZTop_A_K377 and Patient_ZZTop_C_K400 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbCC));
		// A is paired with both B and C in the declared-different list, not only with the patient
		// named in the unlink.
		Assert.assertTrue("Patients Patient_ZZTop_A_K377 and Patient_ZZTop_B_K382 should be inserted in the Declared Different list",
			CommonTests.checkifDeclaredDifferentExists(patientInDbAA, patientInDbBB));
		Assert.assertTrue("Patients Patient_ZZTop_A_K377 and Patient_ZZTop_C_K400 should be inserted in the Declared Different list",
			CommonTests.checkifDeclaredDifferentExists(patientInDbAA, patientInDbCC));	
		
		// A31 update for A; the assertions repeat the post-unlink values, so the update must leave
		// A separate and keep both declared-different entries.
		outbound = FD065_A31_Patient_ZZTop_A_K377.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
		patientInDbBB = CommonTests.retrievePixPatient(patientInDbBB.getPk());
		patientInDbCC = CommonTests.retrievePixPatient(patientInDbCC.getPk());
		Assert.assertTrue("Patient Patient_ZZTop_A_K377 should be dominant", patientInDbAA.isDominant());
		Assert.assertFalse("Patient Patient_ZZTop_B_K382 should NOT be dominant", patientInDbBB.isDominant());
		Assert.assertTrue("Patient Patient_ZZTop_C_K400 should be dominant", patientInDbCC.isDominant());	
		Assert.assertFalse("Patients Patient_ZZTop_A_K377 and Patient_ZZTop_B_K382 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbAA));
		Assert.assertTrue("Patients Patient_ZZTop_B_K382 and Patient_ZZTop_C_K400 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbBB, patientInDbCC));
		Assert.assertFalse("Patients Patient_ZZTop_A_K377 and Patient_ZZTop_C_K400 should not be Linked",
			CommonTests.areInTheSameLinkGroup(patientInDbAA, patientInDbCC));
		Assert.assertTrue("Patients Patient_ZZTop_A_K377 and Patient_ZZTop_B_K382 should be inserted in the Declared Different list",
			CommonTests.checkifDeclaredDifferentExists(patientInDbAA, patientInDbBB));
		Assert.assertTrue("Patients Patient_ZZTop_A_K377 and Patient_ZZTop_C_K400 should be inserted in the Declared Different list",
			CommonTests.checkifDeclaredDifferentExists(patientInDbAA, patientInDbCC));		
	}
}
