/*
 * Builds an HL7 v2.5 message by reflection on the ADT_A37 structure class, fills its MSH header
 * and EVN segment through Terser paths, then writes patient identifier, name and date fields into
 * PID segments found with SegmentFinder. getMessage returns the filled message; main encodes it as
 * pipe-delimited text with PipeParser and prints it.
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

public class FD068c_LINK_A24_Patient_PinkFloyd_DavidGilmour {
	public static Message getMessage() throws Exception {
		// The class name is the version package for "2.5" plus "message.ADT_A37", so the object
		// built has that structure even though MSH-9 later labels it ADT^A24^ADT_A24.
		String qbpClassName = DefaultModelClassFactory.getVersionPackageName(
				"2.5").concat("message.ADT_A37");
		Message toSend = null;
		try {
			Class qbpClass = Class.forName(qbpClassName);
			toSend = (Message) qbpClass.newInstance();

		} catch (Exception e) {
			// Any reflection failure is rethrown as an HL7Exception that carries the original
			// cause and stack trace, so callers handle one exception type.
			HL7Exception eb = new HL7Exception("Can't instantiate QBP of class "
					+ qbpClassName + ": " + e.getClass().getName(), e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}

		Terser terserOUT = new Terser(toSend);

		terserOUT.set("/MSH-1", "|");
		terserOUT.set("/MSH-2", "^~\\&");
		// Component 1 of each of these header fields is set to null, while components 2 and 3
		// carry an identifier typed as ISO.
		terserOUT.set("/MSH-3-1", null);
		terserOUT.set("/MSH-3-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.2.1");
		terserOUT.set("/MSH-3-3", "ISO");
		terserOUT.set("/MSH-4-1", null);
		terserOUT.set("/MSH-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.1.1");
		terserOUT.set("/MSH-4-3", "ISO");
		terserOUT.set("/MSH-5-1", null);
		terserOUT.set("/MSH-5-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.2.1");
		terserOUT.set("/MSH-5-3", "ISO");
		terserOUT.set("/MSH-6-1", null);
		terserOUT.set("/MSH-6-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.1.1");
		terserOUT.set("/MSH-6-3", "ISO");
		terserOUT.set("/MSH-7", "20070301115246");
		terserOUT.set("/MSH-9-1", "ADT");
		terserOUT.set("/MSH-9-2", "A24");
		terserOUT.set("/MSH-9-3", "ADT_A24");
		// MSH-10 takes a fresh id from the shared generator, so each call gives a different
		// control id.
		terserOUT.set("/MSH-10",
				MessageIDGenerator.getInstance().getNewID());
		terserOUT.set("/MSH-11", "T");
		terserOUT.set("/MSH-12-1", "2.5");
		terserOUT.set("/MSH-12-2-1", "AT");
		terserOUT.set("/MSH-17", "AT");
		terserOUT.set("/MSH-18", "UNICODE UTF-8");
		terserOUT.set("/EVN-1", "A28");
		terserOUT.set("/EVN-2", "20070301115246");

		SegmentFinder finder = new SegmentFinder(toSend);

		// Patient 1
		Segment pid1 = finder.findSegment("PID", 0);
		// The Terser.set arguments are field, repetition, component and subcomponent, so this
		// writes PID-3, repetition 0, component 1.
		Terser.set(pid1, 3, 0, 1, 1, "PATIENT-PinkFloyd-A");
		Terser.set(pid1, 3, 0, 2, 1, "1");
		Terser.set(pid1, 3, 0, 3, 1, "M11");
		Terser.set(pid1, 3, 0, 4, 1, null);
		Terser.set(pid1, 3, 0, 4, 2, "1.2.40.0.10.1.6.1.1.1.377.1.1.3.1");
		Terser.set(pid1, 3, 0, 4, 3, "ISO");
		Terser.set(pid1, 3, 0, 5, 1, "PI");
		Terser.set(pid1, 5, 0, 1, 1, "Pink");
		Terser.set(pid1, 5, 0, 2, 1, "Floyd");
		Terser.set(pid1, 33, 0, 1, 1, "20010104");

		// Patient 4
		Segment pid4 = finder.findSegment("PID", 0);
		Terser.set(pid4, 3, 0, 1, 1, "PATIENT-DavidGilmour-D");
		Terser.set(pid4, 3, 0, 2, 1, "1");
		Terser.set(pid4, 3, 0, 3, 1, "M11");
		Terser.set(pid4, 3, 0, 4, 1, null);
		Terser.set(pid4, 3, 0, 4, 2, "1.2.40.0.10.1.6.1.1.1.382.1.1.3.1");
		Terser.set(pid4, 3, 0, 4, 3, "ISO");
		Terser.set(pid4, 3, 0, 5, 1, "PI");
		Terser.set(pid4, 5, 0, 1, 1, "Gilmour");
		Terser.set(pid4, 5, 0, 2, 1, "David");
		Terser.set(pid4, 33, 0, 1, 1, "20010111");

		return toSend;
	}

	public static void main(String[] args) {
		try {
			Message out = getMessage();
			// Any exception from building or encoding is caught below and only printed.
			String s_out = new PipeParser().encode(out);
			System.out.println(s_out);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
