/*
 * Sends seven patient feed messages, one after another, to the peer behind the shared hl7conn
 * connection from Case_General. Each message is built by a feed class's no-argument getMessage and
 * sent with the initiator's sendAndReceive, which waits for the reply. The test then sleeps for
 * TIMEOUT_BETWEEN_FEEDS before building the next one. Replies are stored in messageIN but never
 * inspected, so the test fails only when building, sending or sleeping throws an exception.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;

import com.melvitro.hl7.test.feeds.IHE_FeedD_101_FARNSWORTH_STEVE;
import com.melvitro.hl7.test.feeds.IHE_FeedD_PDQ113XX01_MOORE_CHIP;
import com.melvitro.hl7.test.feeds.IHE_FeedD_PDQ113XX02_MOORE_RALPH;
import com.melvitro.hl7.test.feeds.IHE_FeedD_PDQ113XX03_MOHR_ALICE;
import com.melvitro.hl7.test.feeds.IHE_FeedD_PDQ113XX04_MOODY_WARREN;
import com.melvitro.hl7.test.feeds.IHE_FeedD_PDQ113XX05_MOONEY_STAN;
import com.melvitro.hl7.test.feeds.IHE_FeedD_Spirit9001_EHE_SPIRIT_JAY;

import org.junit.Test;

public class IHE_NA_2010_PDQv2_Load  extends Case_General {

	@Test
	public void test() throws Exception {

		Message messageOUT = null;
		Message messageIN = null;


		messageOUT = IHE_FeedD_PDQ113XX01_MOORE_CHIP.getMessage();
		messageIN = hl7conn.getInitiator().sendAndReceive(messageOUT);
		// Each sleep runs only after the reply has arrived, so the peer receives the feeds
		// strictly in the order written here, spaced by at least this delay.
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		messageOUT = IHE_FeedD_PDQ113XX02_MOORE_RALPH.getMessage();
		messageIN = hl7conn.getInitiator().sendAndReceive(messageOUT);
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);
		
		messageOUT = IHE_FeedD_PDQ113XX03_MOHR_ALICE.getMessage();
		messageIN = hl7conn.getInitiator().sendAndReceive(messageOUT);
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		messageOUT = IHE_FeedD_PDQ113XX04_MOODY_WARREN.getMessage();
		messageIN = hl7conn.getInitiator().sendAndReceive(messageOUT);
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);
		
		messageOUT = IHE_FeedD_PDQ113XX05_MOONEY_STAN.getMessage();
		messageIN = hl7conn.getInitiator().sendAndReceive(messageOUT);
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		messageOUT = IHE_FeedD_101_FARNSWORTH_STEVE.getMessage();
		messageIN = hl7conn.getInitiator().sendAndReceive(messageOUT);
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);
		
		messageOUT = IHE_FeedD_Spirit9001_EHE_SPIRIT_JAY.getMessage();
		messageIN = hl7conn.getInitiator().sendAndReceive(messageOUT);
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

	}
}
