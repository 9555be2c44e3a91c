/*
 * Sends the same seven patient feeds once for each of four identifier domains. insertInAllDomains
 * is the only JUnit entry point and calls test with a namespace ID, an assigning authority
 * universal ID and that ID's type. test gives each feed a patient ID made of the namespace plus a
 * fixed suffix, passes the three domain values on unchanged, sends the message with sendAndReceive
 * and then sleeps TIMEOUT_BETWEEN_FEEDS.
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

public class IHE_NA_2011_PDQv2_Load  extends Case_General {

	@Test
	public void insertInAllDomains() throws Exception {
		
		// The domains run in this order, seven feeds each, so a full run sends 28 messages. An
		// exception in one domain skips every domain after it.
		test( "IHEBLUE", "1.3.6.1.4.1.21367.13.20.3000", "ISO");
		test( "IHEFACILITY", "1.3.6.1.4.1.21367.3000.1.6", "ISO");
		test( "IHEGREEN", "1.3.6.1.4.1.21367.13.20.2000", "ISO");
		test( "IHERED", "1.3.6.1.4.1.21367.13.20.1000", "ISO");
}
	
	public void test( String NAMESPASPACE_ID, String ASSIGNING_AUTHORITY_UNIVERSAL_ID, String ASSIGNING_AUTHORITY_UNIVERSAL_ID_TYPE) throws Exception {

		// 3 * 60 * 1000 = 180000 ms, so the initiator waits up to three minutes for each reply
		// before sendAndReceive gives up.
		hl7conn.getInitiator().setTimeoutMillis(3 * 60 * 1000);
		
		Message messageOUT = null;
		Message messageIN = null;

		// The namespace prefix keeps IDs apart across domains, and the suffix keeps them apart
		// within one. For example, "IHEBLUE" + "-1032" gives "IHEBLUE-1032".
		messageOUT = IHE_FeedD_PDQ113XX01_MOORE_CHIP.getMessage(NAMESPASPACE_ID + "-1032",
				NAMESPASPACE_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID_TYPE);
		messageIN = hl7conn.getInitiator().sendAndReceive(messageOUT);
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		messageOUT = IHE_FeedD_PDQ113XX02_MOORE_RALPH.getMessage(NAMESPASPACE_ID + "-1033", 
				NAMESPASPACE_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID_TYPE);
		messageIN = hl7conn.getInitiator().sendAndReceive(messageOUT);
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		messageOUT = IHE_FeedD_PDQ113XX03_MOHR_ALICE.getMessage(NAMESPASPACE_ID + "-1029",
				NAMESPASPACE_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID_TYPE);
		messageIN = hl7conn.getInitiator().sendAndReceive(messageOUT);
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		messageOUT = IHE_FeedD_PDQ113XX04_MOODY_WARREN.getMessage(NAMESPASPACE_ID + "-1030",
				NAMESPASPACE_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID_TYPE);
		messageIN = hl7conn.getInitiator().sendAndReceive(messageOUT);
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		messageOUT = IHE_FeedD_PDQ113XX05_MOONEY_STAN.getMessage(NAMESPASPACE_ID + "-1031",
				NAMESPASPACE_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID_TYPE);
		messageIN = hl7conn.getInitiator().sendAndReceive(messageOUT);
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		// This suffix and the next have no hyphen, so for "IHEBLUE" the IDs are "IHEBLUE1034" and
		// "IHEBLUE1500".
		messageOUT = IHE_FeedD_101_FARNSWORTH_STEVE.getMessage(NAMESPASPACE_ID + "1034",
				NAMESPASPACE_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID_TYPE);
		messageIN = hl7conn.getInitiator().sendAndReceive(messageOUT);
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

		messageOUT = IHE_FeedD_Spirit9001_EHE_SPIRIT_JAY.getMessage(NAMESPASPACE_ID + "1500",
				NAMESPASPACE_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID_TYPE);
		messageIN = hl7conn.getInitiator().sendAndReceive(messageOUT);
		Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);
	}
}
