/*
 * Builds a v2.5 ADT^A28 registration in which nearly every MSH, EVN and PID field is filled, and
 * prints its pipe-delimited encoding when run directly. getMessage loads the ADT_A05 structure by
 * reflection, then a Terser writes each value by path, with repetition indexes creating second
 * names and addresses. Unlike the fixed header values, the control ID in MSH-10 is drawn from a
 * generator on every call. main encodes the returned message and prints any exception.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.MessageIDGenerator;
import ca.uhn.hl7v2.util.Terser;

/**
 * Builds an ADT^A28 patient registration message with all fields filled.
 */

public class FD130_A28_Patient_Cappellini_ALL_K377 {

	/**
	 * Declares Exception because reflection, Terser.set and the ID generator can each fail.
	 */
	public static Message getMessage() throws Exception {

		// ADT_A05 is the structure named in MSH-9-3, so the instance and the header agree.
		String qbpClassName = DefaultModelClassFactory.getVersionPackageName("2.5") + "message.ADT_A05";

		Message toSend;
		try {
			Class<?> rspClass = Class.forName(qbpClassName);
			toSend = (Message) rspClass.newInstance();
		} catch (Exception e) {
			HL7Exception eb = new HL7Exception("Can't instantiate QBP of class " + qbpClassName + ": " + e.getClass().getName(), e);
			// The wrapper keeps the original cause and its stack trace, so the failing reflective
			// step stays visible.
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}

		Terser terserOUT = new Terser(toSend);

		terserOUT.set("/MSH-1", "|");
		terserOUT.set("/MSH-2", "^~\\&");
		terserOUT.set("/MSH-3-1", null);
		// Each sending and receiving entry sets component 2 to an identifier and component 3 to
		// "ISO" as its type.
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
		terserOUT.set("/MSH-7", "20080301115246");
		terserOUT.set("/MSH-9-1", "ADT");
		terserOUT.set("/MSH-9-2", "A28");
		terserOUT.set("/MSH-9-3", "ADT_A05");
		// getNewID is called once per getMessage call, so repeated calls give messages with
		// different control IDs.
		terserOUT.set("/MSH-10", MessageIDGenerator.getInstance().getNewID());
		// MSH-11 is "T" here, whereas the two A31 feeds use "P".
		terserOUT.set("/MSH-11", "T");
		terserOUT.set("/MSH-12-1", "2.5");
		// MSH-12-2-1 adds a country code inside the version field, alongside MSH-17 country and
		// MSH-18 character set.
		terserOUT.set("/MSH-12-2-1", "AT");
		terserOUT.set("/MSH-17", "AT");
		terserOUT.set("/MSH-18", "UNICODE UTF-8");

		terserOUT.set("/EVN-1", "A28");
		terserOUT.set("/EVN-2", "20070301115246");
		// EVN-5 holds the operator as a composite: family and given name in components 2 and 3,
		// authority subcomponents in component 9 and type "EI" in component 13.
		terserOUT.set("/EVN-5-1", "KOLLER");
		terserOUT.set("/EVN-5-2", "KOLLER");
		terserOUT.set("/EVN-5-3", "Franz");
		terserOUT.set("/EVN-5-9-2", "1.2.40.0.10.1.6.1.1.1.377.1.1");
		terserOUT.set("/EVN-5-9-3", "ISO");
		terserOUT.set("/EVN-5-13", "EI");

		// PID-3 gets two repetitions, each with identifier, authority subcomponents 4-2 and 4-3,
		// and type code in component 5.
		terserOUT.set("/PID-3(0)-1", "PATIENT-Bianchi-ALL");
		terserOUT.set("/PID-3(0)-2", "1");
		terserOUT.set("/PID-3(0)-3", "M11");
		terserOUT.set("/PID-3(0)-4-1", null);
		terserOUT.set("/PID-3(0)-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.2.1");
		terserOUT.set("/PID-3(0)-4-3", "ISO");
		terserOUT.set("/PID-3(0)-5", "PI");
		terserOUT.set("/PID-3(1)-1", "00000222");
		terserOUT.set("/PID-3(1)-4-1", null);
		terserOUT.set("/PID-3(1)-4-2", "1.2.40.0.10.1.4.1.1");
		terserOUT.set("/PID-3(1)-4-3", "ISO");
		terserOUT.set("/PID-3(1)-5", "SS");

		terserOUT.set("/PID-5(0)-1", "Bianchi");
		terserOUT.set("/PID-5(0)-2", "Marco");
		terserOUT.set("/PID-5(0)-3", "J");
		terserOUT.set("/PID-5(0)-4", "Sr");
		terserOUT.set("/PID-5(0)-5", "Mr");
		terserOUT.set("/PID-5(0)-7", "L");

		// Repetition (1) adds a second patient name whose type code in component 7 is "B", beside
		// "L" on the first.
		terserOUT.set("/PID-5(1)-1", "Sconosciuto");
		terserOUT.set("/PID-5(1)-2", "Marco");
		terserOUT.set("/PID-5(1)-3", "J");
		terserOUT.set("/PID-5(1)-4", "Sr");
		terserOUT.set("/PID-5(1)-5", "Jr");
		terserOUT.set("/PID-5(1)-7", "B");

		// PID-6 takes the same name components as PID-5 but has no repetition index, so only its
		// first repetition is filled.
		terserOUT.set("/PID-6-1", "Verdi");
		terserOUT.set("/PID-6-2", "Anna");
		terserOUT.set("/PID-6-3", "J");
		terserOUT.set("/PID-6-4", "Sra");
		terserOUT.set("/PID-6-5", "Jr");
		terserOUT.set("/PID-6-7", "B");

		terserOUT.set("/PID-7", "19730219");
		terserOUT.set("/PID-8", "M");

		terserOUT.set("/PID-9-5", "soprano");

		// Two repetitions of PID-11 give the patient two addresses, each with street, city, state,
		// postal code and country.
		terserOUT.set("/PID-11(0)-1", "Musterstrasse 1 2");
		terserOUT.set("/PID-11(0)-3", "Wien");
		terserOUT.set("/PID-11(0)-4", "Wien");
		terserOUT.set("/PID-11(0)-5", "1150");
		terserOUT.set("/PID-11(0)-6", "AT");

		terserOUT.set("/PID-11(1)-1", "Via Esempio 1");
		terserOUT.set("/PID-11(1)-3", "Lucca");
		terserOUT.set("/PID-11(1)-4", "Toscana");
		terserOUT.set("/PID-11(1)-5", "55100");
		terserOUT.set("/PID-11(1)-6", "IT");

		// Component 1 of PID-13 and PID-14 holds the phone number and component 4 the e-mail
		// address.
		terserOUT.set("/PID-13-1", "(555)010-0000");
		terserOUT.set("/PID-13-4", "marco@mail.example");
		terserOUT.set("/PID-14-1", "(555)010-0000");
		terserOUT.set("/PID-14-4", "marco@acme-health.example");
		terserOUT.set("/PID-15", "IT");
		terserOUT.set("/PID-16", "S");
		terserOUT.set("/PID-17", "Catholic");

		terserOUT.set("/PID-22", "WH");
		terserOUT.set("/PID-23", "Lucca");
		terserOUT.set("/PID-24", "NO");
		// PID-26 is coded: component 1 holds the value and component 3 names the table "HL70171".
		terserOUT.set("/PID-26-1", "IT");
		terserOUT.set("/PID-26-3", "HL70171");
		terserOUT.set("/PID-28", "IT");
		terserOUT.set("/PID-33", "20010101");

		return toSend;
	}

	public static void main(String[] args) {
		try {
			Message out = getMessage();
			String s_out = new PipeParser().encode(out);
			System.out.println(s_out);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
