/*
 * Loads seven fixed patient feed messages into each of four identifier domains over one HL7 v2
 * connection to a listener on localhost port 2900. The JUnit test calls test once per domain with
 * a namespace, a universal id and its type. test builds each feed message with an id made from
 * that namespace, sends it, waits for the reply and pauses before the next one. The connection is
 * opened on first use and kept in a static field, so every domain reuses the same socket.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.GenericParser;

import com.spirit.hl7v2.protocol.TmedLowerLayerProtocol;
import com.melvitro.hl7.test.feeds.IHE_FeedD_101_FARNSWORTH_STEVE;
import com.melvitro.hl7.test.feeds.IHE_FeedD_PDQ113XX01_MOORE_CHIP;
import com.melvitro.hl7.test.feeds.IHE_FeedD_PDQ113XX02_MOORE_RALPH;
import com.melvitro.hl7.test.feeds.IHE_FeedD_PDQ113XX03_MOHR_ALICE;
import com.melvitro.hl7.test.feeds.IHE_FeedD_PDQ113XX04_MOODY_WARREN;
import com.melvitro.hl7.test.feeds.IHE_FeedD_PDQ113XX05_MOONEY_STAN;
import com.melvitro.hl7.test.feeds.IHE_FeedD_Spirit9001_EHE_SPIRIT_JAY;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.junit.Test;

public class IHE_EU_2013_PDQv2_Load {
    /**
     * Shared by all calls to test. It is created by the first getConnection call and is not closed
     * in this class.
     */
    private static Connection conn;

    @Test
    public void insertInAllDomainsV2() throws Exception {
        // Domains are loaded one after another, so the later ones start only after every feed for
        // the earlier ones has been answered.
        test("IHEBLUE", "1.3.6.1.4.1.21367.13.20.3000", "ISO");
        test("IHEFACILITY", "1.3.6.1.4.1.21367.3000.1.6", "ISO");
        test("IHEGREEN", "1.3.6.1.4.1.21367.13.20.2000", "ISO");
        test("IHERED", "1.3.6.1.4.1.21367.13.20.1000", "ISO");
    }

    public void test(String NAMESPASPACE_ID, String ASSIGNING_AUTHORITY_UNIVERSAL_ID, String ASSIGNING_AUTHORITY_UNIVERSAL_ID_TYPE) throws Exception {
        // The timeout is 180000 ms, or three minutes. It is set again on each call to test.
        getConnection().getInitiator().setTimeoutMillis(180000);

        Message outbound;
        Message inbound;

        // With "IHEBLUE" the id becomes "IHEBLUE-992". The suffixes 992 to 997 and 1500 keep the
        // seven ids distinct within a domain, and the namespace prefix keeps them apart across
        // domains.
        outbound = IHE_FeedD_PDQ113XX01_MOORE_CHIP.getMessage(NAMESPASPACE_ID + "-992", NAMESPASPACE_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID_TYPE);
        // Blocks until the reply arrives or the timeout runs out. The reply is not checked, so
        // only an exception fails the test.
        inbound = getConnection().getInitiator().sendAndReceive(outbound);
        Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

        outbound = IHE_FeedD_PDQ113XX02_MOORE_RALPH.getMessage(NAMESPASPACE_ID + "-993", NAMESPASPACE_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID_TYPE);
        inbound = getConnection().getInitiator().sendAndReceive(outbound);
        Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

        outbound = IHE_FeedD_PDQ113XX03_MOHR_ALICE.getMessage(NAMESPASPACE_ID + "-994", NAMESPASPACE_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID_TYPE);
        inbound = getConnection().getInitiator().sendAndReceive(outbound);
        Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

        outbound = IHE_FeedD_PDQ113XX04_MOODY_WARREN.getMessage(NAMESPASPACE_ID + "-995", NAMESPASPACE_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID_TYPE);
        inbound = getConnection().getInitiator().sendAndReceive(outbound);
        Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

        outbound = IHE_FeedD_PDQ113XX05_MOONEY_STAN.getMessage(NAMESPASPACE_ID + "-996", NAMESPASPACE_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID_TYPE);
        inbound = getConnection().getInitiator().sendAndReceive(outbound);
        Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

        outbound = IHE_FeedD_101_FARNSWORTH_STEVE.getMessage(NAMESPASPACE_ID + "-997", NAMESPASPACE_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID_TYPE);
        inbound = getConnection().getInitiator().sendAndReceive(outbound);
        Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);

        outbound = IHE_FeedD_Spirit9001_EHE_SPIRIT_JAY.getMessage(NAMESPASPACE_ID + "-1500", NAMESPASPACE_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID, ASSIGNING_AUTHORITY_UNIVERSAL_ID_TYPE);
        inbound = getConnection().getInitiator().sendAndReceive(outbound);
        // The pause also follows the last feed, which delays the next domain.
        Thread.sleep(Case_General.TIMEOUT_BETWEEN_FEEDS);
    }

    /**
     * Not synchronized. The null check relies on the calls running on a single thread.
     */
    private static Connection getConnection() throws UnknownHostException, IOException, LLPException {
        if (conn == null) {
            Socket s = new Socket("localhost", 2900);
            TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
            llp.setLogOnExit(false);
            conn = new Connection(new GenericParser(), llp, s);
            // Called once, right after construction and before any message is sent.
            conn.activate();
        }

        return conn;
    }
}
