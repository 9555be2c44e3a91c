/*
 * Builds a fixed HL7 v2.5 ADT_A37 test message whose event code is A28, for one patient identified
 * as PATIENT-ZZTop-A. getMessage creates an empty message by reflection, then fills the MSH, EVN
 * and PID segments through a HAPI Terser. main encodes the result in pipe format and prints it.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.MessageIDGenerator;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

public class FD064_UNLINK_A28_Patient_ZZTop_A_K377 
{
	public FD064_UNLINK_A28_Patient_ZZTop_A_K377()
	{
		
	}

	public static Message getMessage() throws Exception {

		Message toSend;
		// The class name is resolved at run time from the version package plus message.ADT_A37, so
		// the version string and the message type must match an existing HAPI structure class.
		String qbpClassName = DefaultModelClassFactory
			.getVersionPackageName("2.5")
			+ "message.ADT_A37";
		try {
			Class rspClass = Class.forName(qbpClassName);
			toSend = (Message) rspClass.newInstance();
			
		} catch (Exception e) {
			HL7Exception eb = new HL7Exception("Can't instantiate QBP of class "
					+ qbpClassName + ": " + e.getClass().getName(), e);
			// Copying the cause's stack trace makes the thrown HL7Exception report where
			// instantiation actually failed.
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}

		Terser terserOUT = new Terser (toSend);
		// MSH	
		terserOUT.set("/MSH-1","|");
		terserOUT.set("/MSH-2","^~\\&");
		
		// Each HD field leaves the namespace empty and carries only a universal ID of type ISO.
		terserOUT.set("/MSH-3-1",null);
		terserOUT.set("/MSH-3-2","1.2.40.0.10.1.6.1.1.1.377.1.1.2.1");
		terserOUT.set("/MSH-3-3","ISO");		
		
		terserOUT.set("/MSH-4-1",null);
		terserOUT.set("/MSH-4-2","1.2.40.0.10.1.6.1.1.1.377.1.1.1.1");
		terserOUT.set("/MSH-4-3","ISO");

		terserOUT.set("/MSH-5-1",null);
		terserOUT.set("/MSH-5-2","1.2.40.0.10.1.6.1.0.1.000.2.1.2.1");
		terserOUT.set("/MSH-5-3","ISO");
		
		terserOUT.set("/MSH-6-1",null);		
		terserOUT.set("/MSH-6-2","1.2.40.0.10.1.6.1.0.1.000.2.1.1.1");
		terserOUT.set("/MSH-6-3","ISO");
		
		terserOUT.set("/MSH-7","20070301115246");
		terserOUT.set("/MSH-9-1","ADT");
		terserOUT.set("/MSH-9-2","A37");		
		terserOUT.set("/MSH-9-3","ADT_A37");
		// A fresh ID is drawn on every call, so MSH-10 differs between runs while both timestamps
		// stay fixed.
		terserOUT.set("/MSH-10",MessageIDGenerator.getInstance().getNewID());
		terserOUT.set("/MSH-11","T");
		terserOUT.set("/MSH-12-1","2.5");		
		terserOUT.set("/MSH-12-2-1","AT");
		terserOUT.set("/MSH-17","AT");
		terserOUT.set("/MSH-18","UNICODE UTF-8");
				
		// EVN
		terserOUT.set("/EVN-1","A28");	
		terserOUT.set("/EVN-2","20070301115246");
				
		SegmentFinder sf = new SegmentFinder(toSend);
		Segment seg = sf.findSegment("PID", 0);

		// Static Terser.set takes segment, field, repetition, component and subcomponent, so this
		// writes PID-3.1 of the first identifier repetition.
		Terser.set(seg, 3, 0, 1, 1, "PATIENT-ZZTop-A");
		Terser.set(seg, 3, 0, 2, 1, "1");
		Terser.set(seg, 3, 0, 3, 1, "M11");
		Terser.set(seg, 3, 0, 4, 1, null);
		Terser.set(seg, 3, 0, 4, 2, "1.2.40.0.10.1.6.1.1.1.377.1.1.3.1");
		Terser.set(seg, 3, 0, 4, 3, "ISO");
		Terser.set(seg, 3, 0, 5, 1, "PI");
		
		Terser.set(seg, 5, 0, 1, 1, "ZZ");
		Terser.set(seg, 5, 0, 2, 1, "Top");
		
		Terser.set(seg, 33, 0, 1, 1, "20010104");
		
		Segment seg2 = sf.findSegment("PID", 0);

		Terser.set(seg2, 3, 0, 1, 1, "PATIENT-ZZTop-A");
		Terser.set(seg2, 3, 0, 2, 1, "1");
		Terser.set(seg2, 3, 0, 3, 1, "M11");
		Terser.set(seg2, 3, 0, 4, 1, null);
		Terser.set(seg2, 3, 0, 4, 2, "1.2.40.0.10.1.6.1.1.1.377.1.1.3.1");
		Terser.set(seg2, 3, 0, 4, 3, "ISO");
		Terser.set(seg2, 3, 0, 5, 1, "PI");
		
		Terser.set(seg2, 5, 0, 1, 1, "ZZ");
		Terser.set(seg2, 5, 0, 2, 1, "Top");
		
		Terser.set(seg2, 33, 0, 1, 1, "20010104");
		
		return toSend;
	}
	
	public static void main(String[] args) {
		try
		{
			Message out = FD064_UNLINK_A28_Patient_ZZTop_A_K377.getMessage();

			// PipeParser emits ER7 text; any build or encode failure is printed rather than
			// rethrown.
			String s_out = new PipeParser().encode(out);
			System.out.println(s_out);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
