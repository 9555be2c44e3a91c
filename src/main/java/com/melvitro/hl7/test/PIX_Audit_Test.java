/*
 * Sends one patient feed message over the inherited HL7 connection, waits, then passes the time
 * window around that send to CommonTests.retrieveAudit with "C".
 */
package com.melvitro.hl7.test;

import com.melvitro.hl7.test.feeds.FD001_A28_Patient_AA_K377;

import java.util.Date;

import org.junit.Test;

public class PIX_Audit_Test extends Case_General {

    @Test
    public void test() throws Exception {
        {

            Date before = new Date();
            hl7conn.getInitiator().sendAndReceive(FD001_A28_Patient_AA_K377.getMessage());
            // The pause comes before the end time is taken, so the window spans the send and the
            // wait after it.
            Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
            Date after = new Date();
            System.out.println("before:"+before);
            System.out.println("after:"+after);
            CommonTests.retrieveAudit("C", before, after);
        }
    }
}
