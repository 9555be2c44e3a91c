/*
 * Seeds two feeds through the shared initiator. The L101 feed comes from its no-argument
 * getMessage. The 101 feed is then built with patient ID "101" in the single domain set by the
 * three constants. A TIMEOUT_BETWEEN_FEEDS pause follows each send.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;

import com.melvitro.hl7.test.feeds.IHE_FeedD_101_FARNSWORTH_STEVE;
import com.melvitro.hl7.test.feeds.IHE_FeedD_L101_FARNSWORTH_STEVE;

import org.junit.Test;

public class IHE_NA_2011_PIXv2_Seed  extends Case_General {

	/**
	 * These are the same values IHE_NA_2011_PDQv2_Load passes for its "IHEGREEN" domain.
	 */
	private static final String IHE_NA_2011_NAMESPASPACE_ID = "IHEGREEN";
	private static final String IHE_NA_2011_ASSIGNING_AUTHORITY_UNIVERSAL_ID = "1.3.6.1.4.1.21367.13.20.2000";
	private static final String IHE_NA_2011_ASSIGNING_AUTHORITY_UNIVERSAL_ID_TYPE = "ISO";

	@Test
	public void test() throws Exception {

		Message messageOUT = null;
		Message messageIN = null;
		
		messageOUT = IHE_FeedD_L101_FARNSWORTH_STEVE.getMessage();
		messageIN = hl7conn.getInitiator().sendAndReceive(messageOUT);
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);
		
		// The ID here is a bare "101" with no namespace prefix, unlike the IDs built in the domain
		// loop of the load test.
		messageOUT = IHE_FeedD_101_FARNSWORTH_STEVE.getMessage("101", 
				IHE_NA_2011_NAMESPASPACE_ID, 
				IHE_NA_2011_ASSIGNING_AUTHORITY_UNIVERSAL_ID, 
				IHE_NA_2011_ASSIGNING_AUTHORITY_UNIVERSAL_ID_TYPE
				);
		messageIN = hl7conn.getInitiator().sendAndReceive(messageOUT);
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);
		


	}
}
