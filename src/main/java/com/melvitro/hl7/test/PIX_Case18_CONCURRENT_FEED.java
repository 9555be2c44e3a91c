/*
 * Sends two patient feed messages at once over one shared HL7 connection, each from its own
 * TestThread, then waits for both threads, closes the connection and fails if either thread
 * recorded an error.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;

import com.melvitro.hl7.test.feeds.FD001_A28_Patient_AA_K377;
import com.melvitro.hl7.test.feeds.FD002_A28_Patient_BB_K382_link;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class PIX_Case18_CONCURRENT_FEED extends Case_General {

	// Replaces the inherited teardown with a no-op
	@After
	@Override
	public void tearDown() throws Exception {
	}

	@Test
	public void test() throws Exception {

		// FIRST MESSAGE
		Message outbound_1 = FD001_A28_Patient_AA_K377.getMessage();
		// SECOND MESSAGE
		Message outbound_2 = FD002_A28_Patient_BB_K382_link.getMessage();

		System.out.println("open? "+hl7conn.isOpen());
		// Send both messages concurrently over the same connection
		TestThread t0 = new TestThread(hl7conn, outbound_1);
		t0.start();

		TestThread t1 = new TestThread(hl7conn, outbound_2);
		t1.start();

		// Both joins come before close, so neither send-and-receive loses the connection midway.
		t0.join();
		t1.join();
		hl7conn.close();
		// Errors thrown in run stay inside each thread, so they are checked here through
		// getFailure.
		Assert.assertNull("first thread: " + t0.getFailure(), t0.getFailure());
		Assert.assertNull("second thread: " + t1.getFailure(), t1.getFailure());
	}
}
