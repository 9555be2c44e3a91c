/*
 * Builds one HL7 v2.5 ADT^A28 test message for a further patient and prints it as pipe-delimited
 * text when run. getMessage creates an empty ADT_A05 model by reflection and fills MSH, EVN, PID
 * and PV1 through one Terser, reusing the sending system of the FD021 message. Unlike the other
 * Terser-built feeds, its two PID-5 repetitions carry different family names. main encodes the
 * returned message with a PipeParser and prints it.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

public class FD046_A28_Patient_Neri_A_K377 {

	/**
	 * Create test ADT message object.
	 * 
	 * @return ADT message object
	 * @throws HL7Exception
	 *             if something went wrong.
	 */
	public static Message getMessage() throws Exception {
		// The version 2.5 ADT_A05 class, the structure MSH-9-3 names.
		String qbpClassName = DefaultModelClassFactory
				.getVersionPackageName("2.5")
				+ "message.ADT_A05";
		Message toSend;
		try {

			Class rspClass = Class.forName(qbpClassName);
			// Uses the no-argument constructor; reflection failures are caught below.
			toSend = (Message) rspClass.newInstance();

		} catch (Exception e) {
			// Rethrows as HL7Exception naming the class and cause type, with the cause's stack
			// trace copied in.
			HL7Exception eb = new HL7Exception("Can't instantiate QBP of class "
					+ qbpClassName + ": " + e.getClass().getName(), e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}

		// Paths give segment, field, optional repetition "(n)" from 0, then component and
		// subcomponent from 1.
		Terser terserOUT = new Terser(toSend);
		//
		// MSH
		// MSH.3.1 - Sending Application
		terserOUT.set("/MSH-1", "|");
		// main encodes with the separator from MSH-1 and the four encoding characters ^~\& given
		// here.
		terserOUT.set("/MSH-2", "^~\\&");
		// Null namespace, so the OID and ISO type alone identify the sender; MSH-4 to MSH-6 use
		// the same form.
		terserOUT.set("/MSH-3-1", null);
		terserOUT.set("/MSH-3-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.2.1");
		terserOUT.set("/MSH-3-3", "ISO");
		// MSH.4.1 - Sending Facility
		terserOUT.set("/MSH-4-1", null);
		terserOUT.set("/MSH-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.1.1");
		terserOUT.set("/MSH-4-3", "ISO");
		// MSH.5.1 - Receiving Application
		terserOUT.set("/MSH-5-1", null);
		terserOUT.set("/MSH-5-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.2.1");
		terserOUT.set("/MSH-5-3", "ISO");
		// MSH.6.1 - Receiving Facility
		terserOUT.set("/MSH-6-1", null);
		terserOUT.set("/MSH-6-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.1.1");
		terserOUT.set("/MSH-6-3", "ISO");
		// MSH.7 - Date/Time of Message
		terserOUT.set("/MSH-7", "20070301115246");
		// MSH.9.1 - Message Code
		terserOUT.set("/MSH-9-1", "ADT");
		// MSH.9.2 - Trigger Event
		terserOUT.set("/MSH-9-2", "A28");
		// Must agree with the ADT_A05 class above.
		terserOUT.set("/MSH-9-3", "ADT_A05");
		// MSH.10 - Message Control ID
		terserOUT.set("/MSH-10", "23662946");
		// MSH.11 - Processing ID
		terserOUT.set("/MSH-11", "T");
		// MSH.12.1 - Version ID
		terserOUT.set("/MSH-12-1", "2.5");
		// Subcomponent 1 of MSH-12 component 2.
		terserOUT.set("/MSH-12-2-1", "AT");
		// MSH.17 - Country Code
		terserOUT.set("/MSH-17", "AT");
		terserOUT.set("/MSH-18", "UNICODE UTF-8");

		//
		// EVN
		terserOUT.set("/EVN-1", "A28");
		terserOUT.set("/EVN-2", "20070301115246");
		// EVN-5 operator with ID, names, authority in component 9 and type EI in component 13.
		terserOUT.set("/EVN-5-1", "MUSTERMANN");
		terserOUT.set("/EVN-5-2", "MUSTERMANN");
		terserOUT.set("/EVN-5-3", "Max");
		terserOUT.set("/EVN-5-9-2", "1.2.40.0.10.1.6.1.1.1.377.1.1");
		terserOUT.set("/EVN-5-9-3", "ISO");
		terserOUT.set("/EVN-5-13", "EI");

	
			//
			// PID - 1
			// PID
			// PID-3 - Patient Identifier List (Cx)
		    //
			
			//
			// PID-3
			terserOUT.set("/PID-3(0)-1", "PATIENT-Neri-A");
			// Check digit and scheme M11; the authority OID matches the FD021 patient ID.
			terserOUT.set("/PID-3(0)-2", "1");
			terserOUT.set("/PID-3(0)-3", "M11");
			terserOUT.set("/PID-3(0)-4-1", null);
			terserOUT.set("/PID-3(0)-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.3.1");
			terserOUT.set("/PID-3(0)-4-3", "ISO");
			terserOUT.set("/PID-3(0)-5", "PI");

			//
			// PID
			// PID-3 - Patient Identifier List (Cx)
			//
			// PID-3
			terserOUT.set("/PID-3(1)-1", "000000022");
			// PID-3 - Assigning Authority
			terserOUT.set("/PID-3(1)-4-1", null);
			// Repetition 1 carries a different SS-type value from the earlier feeds, under the
			// same authority.
			terserOUT.set("/PID-3(1)-4-2", "1.2.40.0.10.1.4.1.1");
			terserOUT.set("/PID-3(1)-4-3", "ISO");
			// PID-3 - Identifier Type Code
			terserOUT.set("/PID-3(1)-5", "SS");

			//
			//PID-5
			terserOUT.set("/PID-5(0)-1", "Neri");
			// The type L name repetition; the type B repetition next differs in its family name.
			terserOUT.set("/PID-5(0)-2", "Marco");
			terserOUT.set("/PID-5(0)-7", "L");
			
			// Type B repetition, which keeps the given name of the type L repetition.
			terserOUT.set("/PID-5(1)-1", "Nero");
			terserOUT.set("/PID-5(1)-2", "Marco");
			terserOUT.set("/PID-5(1)-7", "B");
			
			//PID-7
			terserOUT.set("/PID-7", "19290323");
			//PID-8
			terserOUT.set("/PID-8", "M");
			
			//PID-11
			terserOUT.set("/PID-11-1", "Via Fillungo 22");
			// Address components 1, 3, 5, 6 and 7 are set; 2 and 4 are not.
			terserOUT.set("/PID-11-3", "Lucca");
			terserOUT.set("/PID-11-5", "55100");
			terserOUT.set("/PID-11-6", "IT");
			terserOUT.set("/PID-11-7", "H");

			//PID-26
			terserOUT.set("/PID-26-1", "IT");
			// Coding table for the country code in PID-26 component 1.
			terserOUT.set("/PID-26-3", "HL70171");
			
			
			//PID-33
			terserOUT.set("/PID-33", "20010106");
			
			//
			//PV1-2 - Patient Class
			terserOUT.set("/PV1-2", "N"); //ambulant
			
			//PV1-3
			terserOUT.set("/PV1-3-11-2", "1.2.40.0.10.1.6.1.1.1.377.1.1");
			// Location authority only, in component 11 of PV1-3 and PV1-6.
			terserOUT.set("/PV1-3-11-3", "ISO");
			
			//PV1-6
			terserOUT.set("/PV1-6-11-2", "1.2.40.0.10.1.6.1.1.1.377.1.1");
			terserOUT.set("/PV1-6-11-3", "ISO");
			
			//PV1-17
			terserOUT.set("/PV1-17-9-2", "1.2.40.0.10.1.6.1.1.1.377.1.1");
			terserOUT.set("/PV1-17-9-3", "ISO");
			// Doctor entry with authority and name type L but no ID or name.
			terserOUT.set("/PV1-17-10", "L");
			
			//PV1-19
			terserOUT.set("/PV1-19-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1");
			terserOUT.set("/PV1-19-4-3", "ISO");
			// Visit number with no ID value, only authority and type VN.
			terserOUT.set("/PV1-19-5", "VN");
			
			//PV1-50
			terserOUT.set("/PV1-50-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1");
			terserOUT.set("/PV1-50-4-3", "ISO");
			terserOUT.set("/PV1-50-5", "MR");
			
			//PV1-51
			terserOUT.set("/PV1-51", "V");

		// The message is returned unencoded.
		return toSend;
	}

	/**
	 * Main test method.
	 * 
	 * @param args
	 *            params.
	 */
	public static void main(String[] args) {
		try {
			Message out = getMessage();
			PipeParser p = new PipeParser();
			// Encoding uses the MSH-1 and MSH-2 delimiters set in getMessage.
			String s_out = p.encode(out);
			System.out.println(s_out);
		} catch (Exception e) {
			// Errors are printed and swallowed, so main returns normally.
			e.printStackTrace();
		}
	}
}
