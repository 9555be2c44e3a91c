/*
 * Checks one HL7 request/reply pair. validate reads MSA-1 of the reply and expects AA, or AE when
 * the object was built with validateAsTrue false. It then requires the reply's MSA-2 to equal the
 * request's MSH-10. Any failure surfaces as a JUnit assertion error.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import org.junit.Assert;

public class ValidateInOut {
	
	Message in = null;
	Message out = null;
	/**
	 * Defaults to expecting acceptance; only the three-argument constructor can set it to false.
	 */
	boolean validateTrue = true; 

	/**
	 * The outbound message comes first and is stored in out, while the reply goes to in, so
	 * swapping the arguments would read MSA from the request.
	 */
	public ValidateInOut(Message outbound, Message inbound) {
		this.in = inbound;
		this.out = outbound;
		validateTrue = true;
	}

	public ValidateInOut(Message outbound, Message inbound, boolean validateAsTrue) {
		this.in = inbound;
		this.out = outbound;
		this.validateTrue = validateAsTrue;
	}

	public void validate() throws HL7Exception {

		SegmentFinder finderOUT = new SegmentFinder(out);
		// MSH-10 of the request is the control ID the reply must echo; for example, a request with
		// MSH-10 of 123 passes only if MSA-2 is 123.
		Segment mshOUT = finderOUT.findSegment("MSH", 0);

		SegmentFinder finderIN = new SegmentFinder(in);
		finderIN.findSegment("MSH", 0);
		Segment msaIN = finderIN.findSegment("MSA", 0);
		// Terser.get takes field, a 0-based repetition, then 1-based component and subcomponent,
		// so this reads the first value of MSA-1.
		String Acknowledgment_Code = Terser.get(msaIN, 1, 0, 1, 1);

		
		// Prints the whole reply in pipe encoding before any assertion, so it is visible even when
		// a check fails.
		System.out.println(new PipeParser().encode(in));
		
		// Response message should be Accepted (or Error when expected to fail)
		if (this.validateTrue) {
			Assert.assertEquals("MSA-1 not Application Accept", "AA", Acknowledgment_Code);
		} else {
			Assert.assertEquals("MSA-1 should be Application Error", "AE", Acknowledgment_Code);
		}

		// Response message should contain the same MessageControlID (MSH-10)
		// of the request
		Assert.assertEquals(
				"MSA-2 should contain the same MessageControlID (MSH-10) of the request.",
				Terser.get(msaIN, 2, 0, 1, 1), Terser.get(mshOUT, 10, 0, 1, 1));

	}

}
