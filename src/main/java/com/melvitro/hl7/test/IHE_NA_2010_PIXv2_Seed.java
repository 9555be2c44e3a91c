/*
 * Seeds two feeds in a fixed order through the shared initiator: the L101 feed first, then the 101
 * feed, each built with its no-argument getMessage and each followed by a TIMEOUT_BETWEEN_FEEDS
 * pause.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;

import com.melvitro.hl7.test.feeds.IHE_FeedD_101_FARNSWORTH_STEVE;
import com.melvitro.hl7.test.feeds.IHE_FeedD_L101_FARNSWORTH_STEVE;

import org.junit.Test;

public class IHE_NA_2010_PIXv2_Seed  extends Case_General {

	@Test
	public void test() throws Exception {
		Message messageOUT = null;
		Message messageIN = null;
		
		
		// Swapping this block with the next one changes the order in which the peer receives the
		// two feeds.
		messageOUT = IHE_FeedD_L101_FARNSWORTH_STEVE.getMessage();
		messageIN = hl7conn.getInitiator().sendAndReceive(messageOUT);
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);
		
		messageOUT = IHE_FeedD_101_FARNSWORTH_STEVE.getMessage();
		messageIN = hl7conn.getInitiator().sendAndReceive(messageOUT);
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);
		


	}
}
