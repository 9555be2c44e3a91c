/*
 * Builds a sample HL7 v2.5 QBP^Q23 patient identifier cross-reference query and prints it in
 * pipe-delimited form. getMessage loads the generic QBP_Qnn message class by reflection from the
 * version 2.5 model package. It then fills the MSH, QPD and RCP fields through a Terser that
 * addresses fields by path. main encodes the result with PipeParser. Each call returns a new
 * message carrying a freshly generated control ID.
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
 * Data Feed 53
 * ============
 * QBP^Q23 - IHE PIX Query
 * 
 * Named:  QBP K377
 * Patient: Poirot A
 * EHR: K377
 * 
 */
public class FD053_Q23_PIX_Query_Poirot_A_K377 {

	
	public static Message getMessage() throws Exception {
		
		String qbptype = "message.QBP_Qnn";
		// Q23 has no structure class of its own, so the shared QBP_Qnn structure is loaded and the
		// trigger event is set later in MSH-9-2.
		String qbp1 = DefaultModelClassFactory.getVersionPackageName("2.5") + qbptype;
	    Message toSend;
	    
	    try {
	      // Load the QBP message class
	      Class<?> rspClass = Class.forName(qbp1);

	      // Instantiate the message
	      toSend = (Message)rspClass.newInstance();

	    } catch (Exception e) {
	      // Any reflection failure is wrapped in an HL7Exception that names the class and keeps
	      // the cause, and it reuses the cause's stack trace.
	      HL7Exception eb = new HL7Exception("Can't instantiate QBP of class " + qbp1 + ": " + e.getClass().getName(), e);
	      eb.setStackTrace(e.getStackTrace());
	      throw eb;
	    }

	    Terser terserOUT = new Terser(toSend);
	    
	    // Populate MSH segment
        terserOUT.set("/MSH-1",               "|");
        terserOUT.set("/MSH-2",               "^~\\&");
        // In each sender and receiver field the namespace component is set to null, leaving the
        // universal ID with type ISO to identify the party.
        terserOUT.set("/MSH-3-1",             null);
        terserOUT.set("/MSH-3-2",             "1.2.40.0.10.1.6.1.1.1.377.2.1.2.1");
        terserOUT.set("/MSH-3-3",             "ISO");
        terserOUT.set("/MSH-4-1",             null);
        terserOUT.set("/MSH-4-2",             "1.2.40.0.10.1.6.1.1.1.377.2.1.2.1");
        terserOUT.set("/MSH-4-3",             "ISO");
        terserOUT.set("/MSH-5-1",             null);
        terserOUT.set("/MSH-5-2",             "1.2.40.0.10.1.6.1.0.1.000.2.1.2.1");
        terserOUT.set("/MSH-5-3",             "ISO");
        terserOUT.set("/MSH-6-1",             null);
        terserOUT.set("/MSH-6-2",             "1.2.40.0.10.1.6.1.0.1.000.2.1.1.1");
        terserOUT.set("/MSH-6-3",             "ISO");
        // The timestamp is fixed, so MSH-10 is the only value that changes between runs.
        terserOUT.set("/MSH-7",               "20070301120346");
        terserOUT.set("/MSH-9-1",             "QBP");
        terserOUT.set("/MSH-9-2",             "Q23");
        terserOUT.set("/MSH-10",              MessageIDGenerator.getInstance().getNewID());
        terserOUT.set("/MSH-11",              "T");
        terserOUT.set("/MSH-12-1",            "2.5");
        terserOUT.set("/MSH-12-2-1",          "AT");
        terserOUT.set("/MSH-17",              "AT");
        terserOUT.set("/MSH-18",              "UNICODE UTF-8");
	    
	  // QPD and RCP segments
        terserOUT.set("/QPD-1",                "IHE PIX Query");
        terserOUT.set("/QPD-2",                "QRY-1");
        terserOUT.set("/QPD-3-1",             "PATIENT-Poirot-A");
        // The assigning authority of the queried patient identifier follows the same
        // null-namespace, ISO universal ID pattern.
        terserOUT.set("/QPD-3-4-1",           null);
        terserOUT.set("/QPD-3-4-2",           "1.2.40.0.10.1.6.1.1.1.377.1.1.3.1");
        terserOUT.set("/QPD-3-4-3",           "ISO");
        // RCP-1 "I" asks for an immediate response.
        terserOUT.set("/RCP-1",               "I");


		        
	    // Return the message
	    return toSend;
	    
	  }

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
		      // Failures are only printed, and main still returns normally.
		      e.printStackTrace();
		    }
	  }
	}
