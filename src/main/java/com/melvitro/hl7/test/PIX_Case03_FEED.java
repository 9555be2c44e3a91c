/*
 * Checks how the PIX server applies demographic updates to one stored patient. An A28 feed creates
 * the record, then two A31 feeds follow, and the given name and last update time are read back
 * after each. The asserts require the given name and update time set by the first A31 to differ
 * from those left by the second A31. Each check fetches the record again by the primary key found
 * after the first feed.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.test.feeds.FD031_A28_Patient_Jordan_A_K377;
import com.melvitro.hl7.test.feeds.FD032_A31_Patient_Jordan_A_K377;
import com.melvitro.hl7.test.feeds.FD033_A31_Patient_Jordan_A_K377;

import java.text.SimpleDateFormat;

import org.junit.Assert;
import org.junit.Test;

public class PIX_Case03_FEED extends Case_General {

	@Test
	public void test() throws Exception{
		Message out = null;
	    Message in = null;

	    //feed patients to PIX
	    out = FD031_A28_Patient_Jordan_A_K377.getMessage();
	    in = hl7conn.getInitiator().sendAndReceive(out); //feed AA
	    Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
	    // Validation and the database reads follow the pause, so they see this feed's effect.
	    new ValidateInOut(out, in).validate();
	    
	    // The expected identifiers are mapped from the sent message itself and compared with the
	    // stored record's identifiers.
	    PixPatientDto patientAA = HL72DTO.mapPID2PixPatient((Segment)out.get("MSH"), (Segment)out.get("PID"));
	    PixPatientDto patientInDbAA = CommonTests.retrievePixPatient(patientAA);
	    CommonTests.checkPixs( patientAA.getPix(), patientInDbAA.getPix());
	    
	    
	    
	    out = FD032_A31_Patient_Jordan_A_K377.getMessage();
	    in = hl7conn.getInitiator().sendAndReceive(out); //feed AA
	    Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
	    new ValidateInOut(out, in).validate();
	    
	    // Fetch again by primary key, since the copy held here shows the state from before the
	    // A31.
	    patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
	    // The negative check on the later name and the equality check on the current name fail
	    // with different messages, which tells an applied update apart from some other stored
	    // value.
	    Assert.assertFalse("Patient Jordan's Name is Updated but it shouldn't", patientInDbAA.getGivenName().equals("Karl"));
	    Assert.assertEquals("Patient Jordan's Name is wrong", "Michael", patientInDbAA.getGivenName());
	    // SimpleDateFormat yields midnight of that day in the JVM default time zone, so equality
	    // requires the stored time to be exactly that instant, not just any time on the same day.
	    Assert.assertEquals("LastUpdateTime is wrong", new SimpleDateFormat("yyyyMMdd").parse("20070614"), patientInDbAA.getLastUpdtateTime());

	    
	    
	    out = FD033_A31_Patient_Jordan_A_K377.getMessage();
	    in = hl7conn.getInitiator().sendAndReceive(out); //feed AA
	    Thread.sleep(TIMEOUT_BETWEEN_FEEDS);
	    new ValidateInOut(out, in).validate();
	    
	    patientInDbAA = CommonTests.retrievePixPatient(patientInDbAA.getPk());
	    // After the second A31, the earlier name must be gone and the new one stored.
	    Assert.assertFalse("Patient Jordan's Name is not Updated but it should", patientInDbAA.getGivenName().equals("Michael"));
	    Assert.assertEquals("Patient Jordan's updated Name is wrong", "Karl", patientInDbAA.getGivenName());
	    // The expected update time is one day later than the one checked after the first A31.
	    Assert.assertEquals("LastUpdateTime is wrong", new SimpleDateFormat("yyyyMMdd").parse("20070615"), patientInDbAA.getLastUpdtateTime());
	}

}
