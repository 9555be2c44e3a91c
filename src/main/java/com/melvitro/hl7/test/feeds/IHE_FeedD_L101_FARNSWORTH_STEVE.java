/*
 * Builds an HL7 v2.5 ADT_A05 message for one patient record and prints it in pipe-delimited form.
 * The no-argument getMessage passes the class's default identifier values to the four-argument
 * overload. That overload creates an empty message object by reflection and fills MSH, EVN and PID
 * through one Terser. Only PID-3's identifier and assigning authority come from the caller; every
 * other field is a literal. main builds the message, encodes it with PipeParser and prints it, and
 * prints the stack trace of any exception instead of passing it on.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.MessageIDGenerator;
import ca.uhn.hl7v2.util.Terser;

public class IHE_FeedD_L101_FARNSWORTH_STEVE {

	/**
	 * Used only by the no-argument getMessage, and written into PID-3 components 4.1, 4.2 and 4.3.
	 */
	private static String DEFAULT_NAMESPASPACE_ID = "IHEFACILITY";
	private static String DEFAULT_ASSIGNING_AUTHORITY_UNIVERSAL_ID = "1.3.6.1.4.1.21367.3000.1.6";
	private static String DEFAULT_ASSIGNING_AUTHORITY_UNIVERSAL_ID_TYPE = "ISO";
	
	private static String DEFAULT_PATIENT_ID = "L101";

	public static Message getMessage() throws Exception {
		return getMessage(DEFAULT_PATIENT_ID, DEFAULT_NAMESPASPACE_ID,
				DEFAULT_ASSIGNING_AUTHORITY_UNIVERSAL_ID,
				DEFAULT_ASSIGNING_AUTHORITY_UNIVERSAL_ID_TYPE);

	}

	/**
	 * Each argument is written unchanged into the first repetition of PID-3.
	 */
	public static Message getMessage(String patientID, String namespaceID,
			String assigningAuthorityUniversalID,
			String assigningAuthorityUniversalIDType) throws Exception {
		// class name for the ADT_A05 message
		String qbpClassName = DefaultModelClassFactory
				.getVersionPackageName("2.5")
				+ "message."
				+ "ADT_A05";

		Message toSend = null;
		try {
			// The built name is the ADT_A05 class in the version 2.5 model package, and
			// newInstance needs its public no-argument constructor.
			Class rspClass = Class.forName(qbpClassName);
			toSend = (Message) rspClass.newInstance();
		} catch (Exception e) {
			HL7Exception eb = new HL7Exception("Can't instantiate QBP of class "
					+ qbpClassName + ": " + e.getClass().getName(), e);
			// Copying the cause's trace makes the report point at the failed reflection call
			// rather than at this throw.
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}

		Terser terserOUT = new Terser(toSend);
		
		// When main encodes the message, PipeParser takes its delimiters from MSH-1 and MSH-2.
		terserOUT.set("/MSH-1", "|"); 
		terserOUT.set("/MSH-2", "^~\\&");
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
		terserOUT.set("/MSH-7", "20090301115246");
		terserOUT.set("/MSH-9-1", "ADT");
		terserOUT.set("/MSH-9-2", "A05");
		terserOUT.set("/MSH-9-3", "ADT_A05");
		// Each call draws a new ID from the shared generator, so repeated messages differ here.
		terserOUT.set("/MSH-10",
				MessageIDGenerator.getInstance().getNewID());
		terserOUT.set("/MSH-11", "T");
		terserOUT.set("/MSH-12-1", "2.5");
		terserOUT.set("/MSH-12-2-1", "AT");
		terserOUT.set("/MSH-17", "AT");
		terserOUT.set("/MSH-18", "UNICODE UTF-8");
		terserOUT.set("/EVN-1", "A28");
		terserOUT.set("/EVN-2", "20070301115246");		// Recorded date/time
		terserOUT.set("/EVN-5-1", "7202");
		terserOUT.set("/EVN-5-2", "SULLIVAN");
		terserOUT.set("/EVN-5-3", "KAREN");
		terserOUT.set("/EVN-5-4", "J");
		terserOUT.set("/EVN-5-8", "MD");
			
		
		//set PID
		terserOUT.set("/PID-3(0)-1", patientID);
		// Paths read segment-field(repetition)-component-subcomponent, so "/PID-3(0)-4-2" is
		// subcomponent 2 of component 4 in the first PID-3 repetition.
		terserOUT.set("/PID-3(0)-4-1", namespaceID);
		terserOUT.set("/PID-3(0)-4-2", assigningAuthorityUniversalID);
		terserOUT.set("/PID-3(0)-4-3", assigningAuthorityUniversalIDType);
		terserOUT.set("/PID-3(0)-5", "PI");
		terserOUT.set("/PID-5(0)-1", "FARNSWORTH");
		terserOUT.set("/PID-5(0)-2", "STEVE");
		terserOUT.set("/PID-5(0)-7", "L");
		terserOUT.set("/PID-7", "19781208");
		terserOUT.set("/PID-8", "M");
		terserOUT.set("/PID-11-1", "820 JORIE BLVD");
		terserOUT.set("/PID-11-3", "CHICAGO");
		terserOUT.set("/PID-11-4", "IL");
		terserOUT.set("/PID-11-5", "60523");
		
		return toSend;
	}

	public static void main(String[] args) {
		try {
			Message out = getMessage();

			
			PipeParser p = new PipeParser();
			String s_out = p.encode(out);
			System.out.println(s_out);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
