/*
 * Runs a combined feed and query scenario against a running PIX service. One patient is
 * registered, and the service is queried twice for its identifier. A second, linked patient is
 * registered, and the service is queried again by that identifier and then by an alternate SSN.
 * Each step sends a prebuilt message over the inherited connection, pauses, validates the reply
 * against the request, and for queries parses the returned identifiers into PixDto objects.
 * Expected identifiers are built once as PixDto and IdentityDomainDto values. They are tested for
 * membership with CommonUtils.contains, so every later query check depends on those expected
 * objects. Which identifiers come back depends on the prebuilt query messages and on the link
 * state left by earlier steps, so the order of steps matters.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.test.feeds.FD110_A28_Patient_Stravinsky_A_K377;
import com.melvitro.hl7.test.feeds.FD111_Q23_PIX_Query_Stravinsky_A_K377;
import com.melvitro.hl7.test.feeds.FD112_Q23_PIX_Query_Stravinsky_A_K377;
import com.melvitro.hl7.test.feeds.FD113_A28_Patient_Stravinsky_A_K382;
import com.melvitro.hl7.test.feeds.FD114_Q23_PIX_Query_Stravinsky_B_SSN;

import java.util.ArrayList;

import org.junit.Assert;
import org.junit.Test;

/** 
 * Complete test case with QUERY: Check the behavior of Pix Feed and Pix Query: Person A (377) + Person B (382)
 * with their SSN and RRI identifiers.
 * Issuing domains used in the expected PIXs:
 * 					- 2 x ISO: Person A and B Ids (377, 382),
 * 					- 1 x SSN domain (SSN and SSN2 Ids),
 * 					- 2 x RRI domains (RRI Ids)
 *
 */
public class PIX_Case12_QUERY extends Case_General {

	@Test
	public void test() throws Exception 
	{
		// These are declared up front because every step reassigns them; each query overwrites
		// pixs_response with the latest reply.
		PixPatientDto patientInDbStravinsky377;
		PixPatientDto patientInDbStravinsky382;
		ArrayList<PixDto> pixs_response;
		Message outbound;
		Message inbound;
		//
		// Insert Stravinsky 377 
		//
		outbound = FD110_A28_Patient_Stravinsky_A_K377.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);		
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		PixPatientDto patientStravinsky377 = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
		// The stored 377 record kept here supplies the primary key used for the re-read after the
		// 382 insert.
		patientInDbStravinsky377 = CommonTests.retrievePixPatient(patientStravinsky377);
		CommonTests.checkPixs(patientStravinsky377.getPix(), patientInDbStravinsky377.getPix());	
		//
		// QUERY
		// Search for the previous patient ID: 004.12123954318862
		// Note/conclusion: not to include this patient in the response
		//
		outbound = FD111_Q23_PIX_Query_Stravinsky_A_K377.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		// The identifiers are taken from the PIX response itself, so the checks below cover what
		// the service returned, not what it stored.
		pixs_response = CommonTests.extractPixDTOsFromPIXResponse(inbound);
		//
		// Prepare EXPECTED PIXs
		//
		IdentityDomainDto idDom377 = new IdentityDomainDto();
		idDom377.setAuthUniversalID("1.2.40.0.10.1.6.1.1.1.377.1.1.3.1");
		idDom377.setAuthUniversalIDType("ISO");
		IdentityDomainDto idDom382 = new IdentityDomainDto();
		idDom382.setAuthUniversalID("1.2.40.0.10.1.6.1.1.1.382.1.1.3.1");
		idDom382.setAuthUniversalIDType("ISO");
		IdentityDomainDto idDomSSN = new IdentityDomainDto();
		idDomSSN.setAuthUniversalID("1.2.40.0.10.1.4.1.1");
		idDomSSN.setAuthUniversalIDType("ISO");
		// The two RRI domains differ in both namespace and universal ID. Each is shared by two
		// expected identifiers, and the SSN domain is likewise shared by both SSN identifiers.
		IdentityDomainDto idDomRRI = new IdentityDomainDto();
		idDomRRI.setAuthNamespaceID("201.1.1");
		idDomRRI.setAuthUniversalID("1.3.6.1.4.1.21998.99.1.3");
		idDomRRI.setAuthUniversalIDType("ISO");
		IdentityDomainDto idDomRRI2 = new IdentityDomainDto();
		idDomRRI2.setAuthNamespaceID("200.1.1");
		idDomRRI2.setAuthUniversalID("1.3.6.1.4.1.21998.99.1.2");
		idDomRRI2.setAuthUniversalIDType("ISO");
		//
		PixDto pixStravinsky_A = new PixDto();
		pixStravinsky_A.setPatientID("004.12123954318862");
		pixStravinsky_A.setIdentityDom(idDom377);
		pixStravinsky_A.setPatientIDType("PI");
		//
		PixDto pixStravinsky_B = new PixDto();
		pixStravinsky_B.setPatientID("004.12123953354120");
		pixStravinsky_B.setIdentityDom(idDom382);
		pixStravinsky_B.setPatientIDType("PI");
		//
		PixDto pixStravinsky_SSN = new PixDto();
		pixStravinsky_SSN.setPatientID("88889999");
		pixStravinsky_SSN.setIdentityDom(idDomSSN);
		pixStravinsky_SSN.setPatientIDType("SS");
		//
		PixDto pixStravinsky_SSN2 = new PixDto();
		pixStravinsky_SSN2.setPatientID("77779999");
		pixStravinsky_SSN2.setIdentityDom(idDomSSN);
		pixStravinsky_SSN2.setPatientIDType("SS");
		//
		PixDto pixStravinsky_RRI1 = new PixDto();
		pixStravinsky_RRI1.setPatientID("002.12123954595853");
		pixStravinsky_RRI1.setIdentityDom(idDomRRI);
		pixStravinsky_RRI1.setPatientIDType("RRI");
		//
		PixDto pixStravinsky_RRI2 = new PixDto();
		pixStravinsky_RRI2.setPatientID("002.12123957287022");
		pixStravinsky_RRI2.setIdentityDom(idDomRRI);
		pixStravinsky_RRI2.setPatientIDType("RRI");
		//
		PixDto pixStravinsky_RRI3 = new PixDto();
		pixStravinsky_RRI3.setPatientID("002.12123953898071");
		pixStravinsky_RRI3.setIdentityDom(idDomRRI2);
		pixStravinsky_RRI3.setPatientIDType("RRI");
		//
		PixDto pixStravinsky_RRI4 = new PixDto();
		pixStravinsky_RRI4.setPatientID("002.12123955923203");
		pixStravinsky_RRI4.setIdentityDom(idDomRRI2);
		pixStravinsky_RRI4.setPatientIDType("RRI");
		//
		// Check the response, 4 Pix should come back. Just checking on Patient == stravinsky_377
		//
		Assert.assertEquals("4 pids should be returned by this query", 4, pixs_response.size(), 0);
		// For the first query, the four identifiers returned are the two SSNs plus RRI1 and RRI2.
		// The queried 377 identifier itself is expected to be absent.
		Assert.assertFalse("004.12123954318862 should not be present in the PIX response", CommonUtils.contains(pixs_response, pixStravinsky_A));
		Assert.assertTrue("88889999 (SSN)  should be present in the PIX response", CommonUtils.contains(pixs_response, pixStravinsky_SSN));
		Assert.assertTrue("77779999 (SSN)  should be present in the PIX response", CommonUtils.contains(pixs_response, pixStravinsky_SSN2));
		Assert.assertTrue("002.12123954595853 (RRI)  should be present in the PIX response", CommonUtils.contains(pixs_response, pixStravinsky_RRI1));
		Assert.assertTrue("002.12123957287022 (RRI)  should be present in the PIX response", CommonUtils.contains(pixs_response, pixStravinsky_RRI2));
		//
		// QUERY
		// Search for the previous patient ID: 004.12123954318862
		//
		outbound = FD112_Q23_PIX_Query_Stravinsky_A_K377.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		pixs_response = CommonTests.extractPixDTOsFromPIXResponse(inbound);
		//
		// Check the response, this time, it should include the requested pid
		//
		Assert.assertEquals("4 pids should be returned by this query", 4, pixs_response.size(), 0);
		Assert.assertTrue("004.12123954318862 should be present in the PIX response", CommonUtils.contains(pixs_response, pixStravinsky_A));
		Assert.assertTrue("88889999 (SSN)  should be present in the PIX response", CommonUtils.contains(pixs_response, pixStravinsky_SSN));
		Assert.assertTrue("77779999 (SSN)  should be present in the PIX response", CommonUtils.contains(pixs_response, pixStravinsky_SSN2));
		Assert.assertFalse("002.12123954595853 (RRI)  should not be present in the PIX response", CommonUtils.contains(pixs_response, pixStravinsky_RRI1));
		Assert.assertTrue("002.12123957287022 (RRI)  should be present in the PIX response", CommonUtils.contains(pixs_response, pixStravinsky_RRI2));
		//
		// Insert Stravinsky 382 
		//
		outbound = FD113_A28_Patient_Stravinsky_A_K382.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		PixPatientDto patientStravinsky382 = HL72DTO.mapPID2PixPatient((Segment) outbound.get("MSH"), (Segment) outbound.get("PID"));
		patientInDbStravinsky382 = CommonTests.retrievePixPatient(patientStravinsky382);
		CommonTests.checkPixs(patientStravinsky382.getPix(), patientInDbStravinsky382.getPix());		
		//
		// Checks
		//
		patientInDbStravinsky377 = CommonTests.retrievePixPatient(patientInDbStravinsky377.getPk());
		Assert.assertFalse("patientStravinsky377 should not be dominant", patientInDbStravinsky377.isDominant());
		Assert.assertTrue("patientStravinsky382 should be dominant", patientInDbStravinsky382.isDominant());
		Assert.assertTrue("patientSchumann_377 and patientSchumann_382 should be Linked", CommonTests.areInTheSameLinkGroup(patientInDbStravinsky377, patientInDbStravinsky382));	
		//
		// QUERY
		// Search again for the patient ID: 004.12123954318862
		//
		outbound = FD112_Q23_PIX_Query_Stravinsky_A_K377.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		pixs_response = CommonTests.extractPixDTOsFromPIXResponse(inbound);
		//
		// Check the response, 7 Pix should come back. This time, the
		// linked pixs should be included as well.
		//
		Assert.assertEquals("7 pids should be returned by this query", 7, pixs_response.size(), 0);
		Assert.assertTrue("004.12123954318862 should be present in the PIX response", CommonUtils.contains(pixs_response, pixStravinsky_A));
		Assert.assertTrue("004.12123953354120 should be present in the PIX response", CommonUtils.contains(pixs_response, pixStravinsky_B));
		Assert.assertTrue("88889999 (SSN)  should be present in the PIX response", CommonUtils.contains(pixs_response, pixStravinsky_SSN));
		Assert.assertTrue("77779999 (SSN)  should be present in the PIX response", CommonUtils.contains(pixs_response, pixStravinsky_SSN2));
		Assert.assertFalse("002.12123954595853 (RRI)  should not be present in the PIX response", CommonUtils.contains(pixs_response, pixStravinsky_RRI1));
		Assert.assertTrue("002.12123957287022 (RRI)  should be present in the PIX response", CommonUtils.contains(pixs_response, pixStravinsky_RRI2));
		Assert.assertTrue("002.12123953898071 (RRI)  should be present in the PIX response", CommonUtils.contains(pixs_response, pixStravinsky_RRI3));
		Assert.assertTrue("002.12123955923203 (RRI)  should be present in the PIX response", CommonUtils.contains(pixs_response, pixStravinsky_RRI4));
		//
		// QUERY
		// Search for the alternate SSN. 
		//
		outbound = FD114_Q23_PIX_Query_Stravinsky_B_SSN.getMessage();
		inbound = hl7conn.getInitiator().sendAndReceive(outbound);
		Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
		new ValidateInOut(outbound, inbound).validate();
		pixs_response = CommonTests.extractPixDTOsFromPIXResponse(inbound);
		//
		// Check the response, 2 Pix should come back. This time, the
		// linked pixs should not be included. Just the RRIS
		//
		Assert.assertEquals("2 pids should be returned by this query", 2, pixs_response.size(), 0);
		Assert.assertTrue("002.12123953898071 (RRI)  should be present in the PIX response", CommonUtils.contains(pixs_response, pixStravinsky_RRI3));
		Assert.assertTrue("002.12123955923203 (RRI)  should be present in the PIX response", CommonUtils.contains(pixs_response, pixStravinsky_RRI4));
	}

}
