/*
 * Builds one fixed HL7 v2.5 ADT^A28 message on the ADT_A05 structure, covering MSH, EVN, PID and
 * PV1, and prints it pipe-encoded when run directly. getMessage loads the ADT_A05 class by
 * reflection, creates it, then sets every field through a Terser path in segment order; main
 * encodes the result with a PipeParser. PID-3 carries three identifier repetitions, and PV1 holds
 * only assigning authorities and type codes. MSH-10 is the only value that is not a literal.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.MessageIDGenerator;
import ca.uhn.hl7v2.util.Terser;

/**
 * 
 * Data Feed 51
 * ============
 * ADT^A28 (ADT_A05 structure)
 * 
 * Named:  ADT K377
 * Patient: Poirot A
 * EHR: K377
 * 
 */
public class FD051_A28_Patient_Poirot_A_K377 {

	
	/**
	 * Each call builds a new message. Throws HL7Exception if the structure class cannot be
	 * created, and passes on any exception Terser.set raises for a path the ADT_A05 model cannot
	 * resolve.
	 */
	public static Message getMessage() throws Exception {
		
		String qbptype = "message.ADT_A05";
		String qbp1 = DefaultModelClassFactory.getVersionPackageName("2.5") + qbptype;
	    Message toSend;
	    
	    try {
	      // Load the message class
	      Class<?> rspClass = Class.forName(qbp1);

	      // Instantiate the message
	      toSend = (Message)rspClass.newInstance();

	    } catch (Exception e) {
	      // Wraps class loading, instantiation and cast failures alike, keeping the original as
	      // cause; the next line copies its stack trace so the report shows where the failure
	      // began.
	      HL7Exception eb = new HL7Exception("Can't instantiate QBP of class " + qbp1 + ": " + e.getClass().getName(), e);
	      eb.setStackTrace(e.getStackTrace());
	      throw eb;
	    }

	    // The Terser fills the message in place, so toSend is complete once the last set returns.
	    Terser terserOUT = new Terser(toSend);
	    
	    // Populate MSH segment
        terserOUT.set("/MSH-1",               "|");
        terserOUT.set("/MSH-2",               "^~\\&");
        terserOUT.set("/MSH-3-1",             null);
        terserOUT.set("/MSH-3-2",             "1.2.40.0.10.1.6.1.1.1.377.1.1.2.1");
        terserOUT.set("/MSH-3-3",             "ISO");
        terserOUT.set("/MSH-4-1",             null);
        terserOUT.set("/MSH-4-2",             "1.2.40.0.10.1.6.1.1.1.377.1.1.1.1");
        terserOUT.set("/MSH-4-3",             "ISO");
        terserOUT.set("/MSH-5-1",             null);
        terserOUT.set("/MSH-5-2",             "1.2.40.0.10.1.6.1.0.1.000.2.1.2.1");
        terserOUT.set("/MSH-5-3",             "ISO");
        terserOUT.set("/MSH-6-1",             null);
        terserOUT.set("/MSH-6-2",             "1.2.40.0.10.1.6.1.0.1.000.2.1.1.1");
        terserOUT.set("/MSH-6-3",             "ISO");
        terserOUT.set("/MSH-7",               "20070301115246");
        terserOUT.set("/MSH-9-1",             "ADT");
        terserOUT.set("/MSH-9-2",             "A28");
        terserOUT.set("/MSH-9-3",             "ADT_A05");
        // The only value produced at run time: each call draws a new control ID from the shared
        // generator.
        terserOUT.set("/MSH-10",              MessageIDGenerator.getInstance().getNewID());
        terserOUT.set("/MSH-11",              "T");
        // Must stay 2.5 to match the model package used to create the message.
        terserOUT.set("/MSH-12-1",            "2.5");
        terserOUT.set("/MSH-12-2-1",          "AT");
        terserOUT.set("/MSH-17",              "AT");
        terserOUT.set("/MSH-18",              "UNICODE UTF-8");
	    
	  // EVN and PID segments
        terserOUT.set("/EVN-1",               "A28");
        terserOUT.set("/EVN-2",               "20070301115246");
        terserOUT.set("/EVN-5-1",             "HOLM");
        terserOUT.set("/EVN-5-2",             "HOLM");
        terserOUT.set("/EVN-5-3",             "Erik");
        terserOUT.set("/EVN-5-9-2",             "1.2.40.0.10.1.6.1.1.1.377.1.1");
        terserOUT.set("/EVN-5-9-3",             "ISO");
        terserOUT.set("/EVN-5-13",              "EI");
        // Repetition 0 of PID-3 is a CX: ID, check digit 1 under scheme M11, an assigning
        // authority HD in component 4 and identifier type PI.
        terserOUT.set("/PID-3(0)-1",       	  "PATIENT-Poirot-A");
        terserOUT.set("/PID-3(0)-2",          "1");
        terserOUT.set("/PID-3(0)-3",          "M11");
        terserOUT.set("/PID-3(0)-4-1",        null);
        terserOUT.set("/PID-3(0)-4-2",        "1.2.40.0.10.1.6.1.1.1.377.1.1.3.1");
        terserOUT.set("/PID-3(0)-4-3",        "ISO");
        terserOUT.set("/PID-3(0)-5",          "PI");
        terserOUT.set("/PID-3(1)-1",          "0000000POI01");
        terserOUT.set("/PID-3(1)-4-1",        null);
        terserOUT.set("/PID-3(1)-4-2",        "1.2.40.0.10.1.4.1.1");
        terserOUT.set("/PID-3(1)-4-3",        "ISO");
        terserOUT.set("/PID-3(1)-5",          "SS");
        // Repetition 2 has no ID value; only its assigning authority and type HC are set, so it
        // still encodes as a third repetition with an empty first component.
        terserOUT.set("/PID-3(2)-1",          null);
        terserOUT.set("/PID-3(2)-4-1",        null);
        terserOUT.set("/PID-3(2)-4-2",        "1.2.40.0.10.1.4.1.22");
        terserOUT.set("/PID-3(2)-4-3",        "ISO");
        terserOUT.set("/PID-3(2)-5",          "HC");
        // Two name repetitions with name type codes L and B in component 7.
        terserOUT.set("/PID-5(0)-1",          "Poirot");
        terserOUT.set("/PID-5(0)-2",          "Hercule");
        terserOUT.set("/PID-5(0)-7",          "L");
        terserOUT.set("/PID-5(1)-1",          "Poirot");
        terserOUT.set("/PID-5(1)-2",          "Hercule");
        terserOUT.set("/PID-5(1)-7",          "B");
        terserOUT.set("/PID-7",               "19000102");
        terserOUT.set("/PID-8",               "M");
        terserOUT.set("/PID-11-1",            "Rue de Vichy 22");
        terserOUT.set("/PID-11-3",            "Paris");
        terserOUT.set("/PID-11-5",            "FR-100");
        terserOUT.set("/PID-11-6",            "FR");
        terserOUT.set("/PID-26-1",            "FR");
        terserOUT.set("/PID-26-3",            "HL70171");
        terserOUT.set("/PID-33",              "20010101");

        // PV1 segment
        terserOUT.set("/PV1-2",               "N");
        // Component 11 of the patient location holds the HD, so -2 is its OID and -3 its type;
        // PV1-6 uses the same layout.
        terserOUT.set("/PV1-3-11-2",          "1.2.40.0.10.1.6.1.1.1.377.1.1");
        terserOUT.set("/PV1-3-11-3",          "ISO");
        terserOUT.set("/PV1-6-11-2",          "1.2.40.0.10.1.6.1.1.1.377.1.1");
        terserOUT.set("/PV1-6-11-3",          "ISO");
        terserOUT.set("/PV1-17-9-2",          "1.2.40.0.10.1.6.1.1.1.377.1.1");
        terserOUT.set("/PV1-17-9-3",          "ISO");
        // PV1-17 is an XCN like EVN-5: component 9 is the assigning authority and component 10 is
        // the name type code.
        terserOUT.set("/PV1-17-10",           "L");
        terserOUT.set("/PV1-19-4-2",          "1.2.40.0.10.1.6.1.1.1.377.1.1");
        terserOUT.set("/PV1-19-4-3",          "ISO");
        // PV1-19 and PV1-50 are CX fields: component 4 is the assigning authority and component 5
        // the identifier type (VN, then MR).
        terserOUT.set("/PV1-19-5",          	  "VN");
        terserOUT.set("/PV1-50-4-2",          "1.2.40.0.10.1.6.1.1.1.377.1.1");
        terserOUT.set("/PV1-50-4-3",          "ISO");
        terserOUT.set("/PV1-50-5",          	  "MR");
        terserOUT.set("/PV1-51",          	  "V");

		        
	    // Return the message
	    return toSend;
	    
	  }

	  /**
	   * Prints the encoded message; a failure is printed and swallowed, so nothing is output for
	   * that run.
	   */
	  public static void main(String[] args) {
		    try {
		      Message out = getMessage();
	
		      // The parser is used to convert Message objects to pipe-delimited strings
		      PipeParser parser = new PipeParser();
	
		      // We use the encode method of the Parser class to obtain a string
		      String s_out = parser.encode(out);
	
		      // Display the result
		      System.out.println(s_out);
	
		    // Exception handling
		    } catch (Exception e) {
		      e.printStackTrace();
		    }
	  }
	}
