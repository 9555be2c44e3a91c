/*
 * Builds one HL7 version 2.5 ADT^A28 test message and prints it in pipe-delimited form. getMessage
 * creates an empty ADT_A05 structure by reflection, fills MSH, EVN and PID fields one path at a
 * time through a Terser, and returns the message. main calls getMessage, encodes the result with
 * PipeParser and writes it to standard output. Every value is a literal except the control ID,
 * which is drawn anew on each call.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.MessageIDGenerator;
import ca.uhn.hl7v2.util.Terser;

public class FD502_A28_Patient_Maradona_B_K382_link {
	public static Message getMessage() throws Exception {
		// The package name ends with a dot, so for "2.5" this yields
		// "ca.uhn.hl7v2.model.v25.message.ADT_A05", the structure that MSH-9-3 below must name.
		String qbpClassName = DefaultModelClassFactory
				.getVersionPackageName("2.5")
				+ "message.ADT_A05";
		Message toSend = null;
		try {
			Class rspClass = Class.forName(qbpClassName);
			toSend = (Message) rspClass.newInstance();
		} catch (Exception e) {
			HL7Exception eb = new HL7Exception("Can't instantiate QBP of class "
					+ qbpClassName + ": " + e.getClass().getName(), e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
		
		// Terser paths read segment-field(repetition)-component-subcomponent, with repetitions
		// counted from zero and components from one, so "/PID-3(1)-4-2" is the second subcomponent
		// of the fourth component of the second PID-3 repetition.
		Terser terserOUT = new Terser(toSend);
		// set MSH fields
		terserOUT.set("/MSH-1", "|");
		// PipeParser takes its delimiters from MSH-1 and MSH-2 when encoding, so both are filled
		// first.
		terserOUT.set("/MSH-2", "^~\\&");
		terserOUT.set("/MSH-3-1",null);
		// Sending application and sending facility carry the same universal ID here, with ISO as
		// the ID type in the third component.
		terserOUT.set("/MSH-3-2","1.2.40.0.10.1.6.1.1.1.382.2.1.2.1");
		terserOUT.set("/MSH-3-3","ISO");
		terserOUT.set("/MSH-4-1",null);
		terserOUT.set("/MSH-4-2", "1.2.40.0.10.1.6.1.1.1.382.2.1.2.1");
		terserOUT.set("/MSH-4-3", "ISO");
		terserOUT.set("/MSH-5-1", null);
		terserOUT.set("/MSH-5-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.2.1");
		terserOUT.set("/MSH-5-3", "ISO");
		terserOUT.set("/MSH-6-1", null);
		terserOUT.set("/MSH-6-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.1.1");
		terserOUT.set("/MSH-6-3", "ISO");
		terserOUT.set("/MSH-7", "20070301120346");
		terserOUT.set("/MSH-9-1", "ADT");
		terserOUT.set("/MSH-9-2", "A28");
		terserOUT.set("/MSH-9-3", "ADT_A05");
		// A new ID is drawn on each call, so two messages built here differ in MSH-10 even though
		// every other value is fixed.
		terserOUT.set("/MSH-10", MessageIDGenerator.getInstance().getNewID());
		// Processing ID T marks the message as training, and MSH-12 pairs version 2.5 with an
		// internationalization code.
		terserOUT.set("/MSH-11", "T");
		terserOUT.set("/MSH-12-1", "2.5");
		terserOUT.set("/MSH-12-2-1", "AT");
		terserOUT.set("/MSH-17", "AT");
		terserOUT.set("/MSH-18", "UNICODE UTF-8");

		// EVN segment
		terserOUT.set("/EVN-1", "A28");
		// EVN-2 holds the same timestamp as MSH-7.
		terserOUT.set("/EVN-2","20070301120346");
		terserOUT.set("/EVN-5-1","TESTER");
		terserOUT.set("/EVN-5-2","TESTER");
		terserOUT.set("/EVN-5-3","Alex");
		terserOUT.set("/EVN-5-9-2", "1.2.40.0.10.1.6.1.1.1.377.1.1");
		terserOUT.set("/EVN-5-9-3", "ISO");
	    terserOUT.set("/EVN-5-13", "EI");

		// set PID
		terserOUT.set("/PID-3(0)-1", "PATIENT-Maradona-B");
		terserOUT.set("/PID-3(0)-2", "8");
		terserOUT.set("/PID-3(0)-3", "M11");
		terserOUT.set("/PID-3(0)-4-1",null);
		terserOUT.set("/PID-3(0)-4-2","1.2.40.0.10.1.6.1.1.1.382.2.1.3.1");
		terserOUT.set("/PID-3(0)-4-3","ISO");
		terserOUT.set("/PID-3(0)-5","PI");

		// The second repetition carries a social security identifier (type SS) under a separate
		// authority, with no check digit.
		terserOUT.set("/PID-3(1)-1", "0MARADONA01");
		terserOUT.set("/PID-3(1)-4-1",null);
		terserOUT.set("/PID-3(1)-4-2","1.2.40.0.10.1.4.1.1");
		terserOUT.set("/PID-3(1)-4-3","ISO");
		terserOUT.set("/PID-3(1)-5","SS");
		
		// Repetition 0 is the legal name (type L) and repetition 1 the birth name (type B); here
		// both hold the same parts.
		terserOUT.set("/PID-5(0)-1", "Maradona");
		terserOUT.set("/PID-5(0)-2", "Dieguito");
		terserOUT.set("/PID-5(0)-3", "Armando");
		terserOUT.set("/PID-5(0)-7", "L");
		
		
		terserOUT.set("/PID-5(1)-1", "Maradona");
		terserOUT.set("/PID-5(1)-2", "Dieguito");
		terserOUT.set("/PID-5(1)-3", "Armando");
		terserOUT.set("/PID-5(1)-7", "B");
		
		// PID-6 is the mother's maiden name, typed as legal.
		terserOUT.set("/PID-6-1", "Riveira");
		terserOUT.set("/PID-6-2", "Maria");
		terserOUT.set("/PID-6-3", "Assunta");
		terserOUT.set("/PID-6-7", "L");
		
		terserOUT.set("/PID-7", "19610202");
		terserOUT.set("/PID-8", "M");
		// Only the fifth component of the alias is filled, leaving its family and given names
		// empty.
		terserOUT.set("/PID-9-5", "Pibe De Oro");
		terserOUT.set("/PID-11-1", "Placa Victoria");
		terserOUT.set("/PID-11-3", "Buenos Aires");
		terserOUT.set("/PID-11-5", "AR-100");
		terserOUT.set("/PID-11-6", "AR");

		// A field-level path places the value in the first component.
		terserOUT.set("/PID-13", "(555)555-0101");

		terserOUT.set("/PID-15", "Spanish");
		terserOUT.set("/PID-17", "Sport");
		
		// Citizenship code, with HL70171 naming its coding system; PID-33 below holds the last
		// update date.
		terserOUT.set("/PID-26-1", "AR");
		terserOUT.set("/PID-26-3", "HL70171");
		terserOUT.set("/PID-33", "20010102");
	   
		return toSend;
	}

	public static void main(String[] args) {
		try {
			Message out = getMessage();
			// Encoding can throw; the catch prints the trace and main returns normally, so a
			// failure does not end the program with an exception.
			String s_out = new PipeParser().encode(out);
			System.out.println(s_out);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
