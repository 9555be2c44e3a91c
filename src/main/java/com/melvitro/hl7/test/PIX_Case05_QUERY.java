/*
 * Feeds two records that become linked, then checks the replies to two Q23 PIX queries against
 * that link group. Each feed follows the same cycle: send, wait, validate, map the outbound MSH
 * and PID to a PixPatientDto, and compare identifiers with the stored record. Poirot B must end up
 * dominant and linked with Poirot A. The first query must return the group's other identifiers but
 * not the queried one, and the second must return only Poirot B's identifier. The expected
 * identifiers are built by hand and looked up in each reply with CommonUtils.contains.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.test.feeds.FD051_A28_Patient_Poirot_A_K377;
import com.melvitro.hl7.test.feeds.FD052_A28_Patient_Poirot_B_K382_link;
import com.melvitro.hl7.test.feeds.FD053_Q23_PIX_Query_Poirot_A_K377;
import com.melvitro.hl7.test.feeds.FD054_Q23_PIX_Query_Poirot_A_K377_domain_returned;

import java.util.ArrayList;

import org.junit.Assert;
import org.junit.Test;

public class PIX_Case05_QUERY extends Case_General {

	@Test
	public void test() throws Exception {

		Message outbound_msg, inbound_msg;

		// feed in Poirot A
		
		PixPatientDto patientPoirotA, patientInDbPoirotA;

		outbound_msg = FD051_A28_Patient_Poirot_A_K377.getMessage();
		inbound_msg = hl7conn.getInitiator().sendAndReceive(outbound_msg);

		// The wait lets the feed be stored before retrievePixPatient reads it back.
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		new ValidateInOut(outbound_msg, inbound_msg).validate();
		
		patientPoirotA = HL72DTO.mapPID2PixPatient(
				(Segment) outbound_msg.get("MSH"),
				(Segment) outbound_msg.get("PID"));
		patientInDbPoirotA = CommonTests.retrievePixPatient(patientPoirotA);

		CommonTests.checkPixs(patientPoirotA.getPix(), patientInDbPoirotA.getPix());

		// select PIXs and link Poirot A & Poirot B

		PixPatientDto 	patientPoirotB, patientInDbPoirotB;

		outbound_msg = FD052_A28_Patient_Poirot_B_K382_link.getMessage();
		inbound_msg = hl7conn.getInitiator().sendAndReceive(outbound_msg);

		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		new ValidateInOut(outbound_msg, inbound_msg).validate();
		
		patientPoirotB = HL72DTO.mapPID2PixPatient(
				(Segment) outbound_msg.get("MSH"),
				(Segment) outbound_msg.get("PID"));
		patientInDbPoirotB = CommonTests.retrievePixPatient(patientPoirotB);

		CommonTests.checkPixs(patientPoirotB.getPix(), patientInDbPoirotB.getPix());

		// check is dominant
		patientInDbPoirotA = CommonTests.retrievePixPatient(patientInDbPoirotA
				.getPk());
		Assert.assertFalse("Patient Poirot A shouldn't be dominant",
				patientInDbPoirotA.isDominant());

		Assert.assertTrue("Patient Poirot B should be dominant",
				patientInDbPoirotB.isDominant());

		Assert.assertTrue(
				"Patients Poirot A and Poirot B should be Linked",
				CommonTests
						.areInTheSameLinkGroup(patientInDbPoirotA,
								patientInDbPoirotB));

		// query PIX for Poirot A in domain 377

		outbound_msg = FD053_Q23_PIX_Query_Poirot_A_K377.getMessage();
		inbound_msg = hl7conn.getInitiator().sendAndReceive(outbound_msg);

		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		new ValidateInOut(outbound_msg, inbound_msg).validate();

		// The reply's identifiers are turned into PixDto objects so they can be compared with the
		// hand-built expected values below.
		ArrayList<PixDto> pixs_response = CommonTests.extractPixDTOsFromPIXResponse(inbound_msg);
		// These domain values must match the ones in the reply, or contains will not find the
		// expected identifiers.
		IdentityDomainDto idDom377 = new IdentityDomainDto();
		idDom377.setAuthUniversalID("1.2.40.0.10.1.6.1.1.1.377.1.1.3.1");
		idDom377.setAuthUniversalIDType("ISO");
		IdentityDomainDto idDom382 = new IdentityDomainDto();
		idDom382.setAuthUniversalID("1.2.40.0.10.1.6.1.1.1.382.2.1.3.1");
		idDom382.setAuthUniversalIDType("ISO");
		IdentityDomainDto idDomSSN = new IdentityDomainDto();
		idDomSSN.setAuthUniversalID("1.2.40.0.10.1.4.1.1");
		idDomSSN.setAuthUniversalIDType("ISO");
		
		PixDto pixPoirot_A = new PixDto();
		pixPoirot_A.setPatientID("PATIENT-Poirot-A");
		pixPoirot_A.setIdentityDom(idDom377);
		pixPoirot_A.setPatientIDType("PI");
		
		PixDto pixPoirot_B = new PixDto();
		pixPoirot_B.setPatientID("PATIENT-Poirot-B");
		pixPoirot_B.setIdentityDom(idDom382);
		pixPoirot_B.setPatientIDType("PI");
		
		// The SSN identifier, with type SS, is expected in the first reply next to Poirot B's PI
		// identifier.
		PixDto pixPoirot_SSN = new PixDto();
		pixPoirot_SSN.setPatientID("0000000POI01");
		pixPoirot_SSN.setIdentityDom(idDomSSN);
		pixPoirot_SSN.setPatientIDType("SS");
		
		// The trailing 0 is a delta, so the double overload of assertEquals is used and the size
		// must match exactly.
		Assert.assertEquals("Only 2 pids should be returned by this query", 2, pixs_response.size(), 0);
		// The size and membership checks together fix the reply: the queried identifier is
		// excluded, and the two remaining entries must be Poirot B's and the SSN.
		Assert.assertFalse("PATIENT-Poirot-A should not be present in the PIX response", CommonUtils.contains(pixs_response, pixPoirot_A));
		Assert.assertTrue("PATIENT-Poirot-B not present in the PIX response"          , CommonUtils.contains(pixs_response,  pixPoirot_B));
		Assert.assertTrue("0000000POI01 (SSN) not present in the PIX response"        , CommonUtils.contains(pixs_response,  pixPoirot_SSN));

		// query PIX with the domain to be returned specified

		outbound_msg = FD054_Q23_PIX_Query_Poirot_A_K377_domain_returned.getMessage();
		inbound_msg = hl7conn.getInitiator().sendAndReceive(outbound_msg);

		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		new ValidateInOut(outbound_msg, inbound_msg).validate();

		// pixs_response is replaced, and the expected DTOs above are reused against the second
		// reply.
		pixs_response = CommonTests.extractPixDTOsFromPIXResponse(inbound_msg);
		
		// With exactly one entry allowed, only Poirot B's identifier may remain; both the SSN and
		// the queried identifier must be absent.
		Assert.assertEquals("Only 1 pid should be returned by this query", 1, pixs_response.size(), 0);
		Assert.assertFalse("PATIENT-Poirot-A is returned in the PIX response but it shouldn't", CommonUtils.contains(pixs_response, pixPoirot_A));
		Assert.assertTrue("PATIENT-Poirot-B not present in the PIX response"          , CommonUtils.contains(pixs_response,  pixPoirot_B));
		Assert.assertFalse("0000000POI01 (SSN) is returned in the PIX response but it shouldn't", CommonUtils.contains(pixs_response,  pixPoirot_SSN));
		
	}

}
