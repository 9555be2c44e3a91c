/*
 * Assembles a constant HL7 v2.5 A31 patient-update message in an ADT_A05 structure and, when run
 * directly, prints its pipe-encoded text. getMessage instantiates the empty structure
 * reflectively, fills header, event, patient and visit fields through one Terser, and returns it;
 * main is the only caller shown, turning the result into a string with PipeParser. All field
 * values, including the control id and timestamps, are fixed literals.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

public class FD103_A31_Patient_Schumann_8_K382  {
	
	/**
	 * Each call builds a fresh message object; reflection failures become HL7Exception, while
	 * Terser failures propagate as thrown.
	 */
	public static Message getMessage() throws Exception  {
		  // The 2.5 package plus message.ADT_A05 must agree with the version set in MSH-12-1 and
		  // the structure name in MSH-9-3.
		  String uqpClassName = DefaultModelClassFactory.getVersionPackageName("2.5") + "message.ADT_A05";
		 Message hl7 = null;		 
		  try {
		       Class uqpClass = Class.forName(uqpClassName);
		       hl7 = (Message)uqpClass.newInstance();
		  } catch(Exception e) {
		       HL7Exception eb = new HL7Exception("Can't instantiate QBP of class " + uqpClassName + ": " + e.getClass().getName(), e);
		       // Copying the cause's stack trace keeps the reported origin at the reflective call
		       // instead of this handler.
		       eb.setStackTrace(e.getStackTrace());
		       throw eb;
		  }
		  
		  // Terser paths use segment-field-component-subcomponent numbering, with (n) selecting a
		  // zero-based repetition, and missing repetitions are created on set.
		  Terser terserOUT = new Terser(hl7);
		    // These two header fields give the encoder its separators, so removing them breaks
		    // PipeParser.encode in main.
		    terserOUT.set("/MSH-1", "|"); //Field Separator
		    terserOUT.set("/MSH-2", "^~\\&"); //Encoding Chars
		    terserOUT.set("/MSH-3-1", null); 
		    terserOUT.set("/MSH-3-3", "ISO"); //Sending Application
		    // Null namespace components leave each party identified by the universal id in
		    // component 2 with ISO in component 3; MSH-3 carries only the type.
		    terserOUT.set("/MSH-4-1", null); 
		    terserOUT.set("/MSH-4-2", "1.2.40.0.10.1.6.1.1.1.382.1.1.1.1");
		    terserOUT.set("/MSH-4-3", "ISO"); //Sending Facility
		    terserOUT.set("/MSH-5-1", null); 
		    terserOUT.set("/MSH-5-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.2.1");
		    terserOUT.set("/MSH-5-3", "ISO"); //Receiving Application
		    terserOUT.set("/MSH-6-1", null); 
		    terserOUT.set("/MSH-6-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.1.1");
		    terserOUT.set("/MSH-6-3", "ISO"); //Receiving Facility
		    terserOUT.set("/MSH-7", "20070301115246"); 
		    // A31 uses the ADT_A05 structure, matching the class built above.
		    terserOUT.set("/MSH-9-1", "ADT");
		    terserOUT.set("/MSH-9-2", "A31");
		    terserOUT.set("/MSH-9-3", "ADT_A05");
		    // Fixed control id: repeated runs produce identical MSH-10 values.
		    terserOUT.set("/MSH-10", "23662892"); //message control id
		    terserOUT.set("/MSH-11", "T"); //processing id
		    terserOUT.set("/MSH-12-1", "2.5"); //version id
		    terserOUT.set("/MSH-12-2-1", "AT"); //version id
		    terserOUT.set("/MSH-17", "AT"); //country code
		    terserOUT.set("/MSH-18", "UNICODE UTF-8"); //character set
		    
		    terserOUT.set("/EVN-1", "A28"); //A28
		    terserOUT.set("/EVN-2", "20070301115246"); //20070301115246
		    terserOUT.set("/EVN-5-1", "HUBER");
		    terserOUT.set("/EVN-5-2", "HUBER");
		    terserOUT.set("/EVN-5-3", "Anna");
		    terserOUT.set("/EVN-5-9-2", "1.2.40.0.10.1.6.1.1.1.382.1.1");
		    terserOUT.set("/EVN-5-9-3", "ISO");
		    terserOUT.set("/EVN-5-13", "EI");

		    
		    // PID-3 carries two repetitions, a PI patient id (index 0) and an SS id (index 1),
		    // each with its own authority in component 4.
		    terserOUT.set("/PID-3(0)-1", "PATIENT-Schumann-382"); 
		    terserOUT.set("/PID-3(0)-2", "1"); 
		    terserOUT.set("/PID-3(0)-3", "M11"); 
		    terserOUT.set("/PID-3(0)-4-1", null); 
		    terserOUT.set("/PID-3(0)-4-2", "1.2.40.0.10.1.6.1.1.1.382.1.1.3.1");
		    terserOUT.set("/PID-3(0)-4-3", "ISO"); 
		    terserOUT.set("/PID-3(0)-5", "PI"); 
		    
		    terserOUT.set("/PID-3(1)-1", "000000S11"); 
		    terserOUT.set("/PID-3(1)-4-1", null); 
		    terserOUT.set("/PID-3(1)-4-2", "1.2.40.0.10.1.4.1.1");
		    terserOUT.set("/PID-3(1)-4-3", "ISO"); 
		    terserOUT.set("/PID-3(1)-5", "SS"); 

		    terserOUT.set("/PID-5(0)-1", "Schumann"); 
		    terserOUT.set("/PID-5(0)-2", "Klaretta"); 
		    terserOUT.set("/PID-5(0)-7", "L"); 
		    
		    terserOUT.set("/PID-7", "18190913"); 
		    terserOUT.set("/PID-8", "F"); 
		    
		    terserOUT.set("/PID-11-1", "RathausPlatz 1"); 
		    terserOUT.set("/PID-11-3", "Hanover"); 
		    terserOUT.set("/PID-11-5", "1010"); 
		    terserOUT.set("/PID-11-6", "AT"); 
		    terserOUT.set("/PID-11-7", "H"); 

		    terserOUT.set("/PID-26-1", "DE"); 
		    terserOUT.set("/PID-26-3", "HL70171"); 

		    terserOUT.set("/PID-33", "20010103");


		    // The visit fields below all reuse one assigning authority in HD sub-components 2 and
		    // 3.
		    terserOUT.set("/PV1-2", "N"); 
		    terserOUT.set("/PV1-3-11-2", "1.2.40.0.10.1.6.1.1.1.382.1.1"); 
		    terserOUT.set("/PV1-3-11-3", "ISO"); 
		    terserOUT.set("/PV1-6-11-2", "1.2.40.0.10.1.6.1.1.1.382.1.1"); 
		    terserOUT.set("/PV1-6-11-3", "ISO"); 
		    
		    terserOUT.set("/PV1-17-9-2", "1.2.40.0.10.1.6.1.1.1.382.1.1"); 
		    terserOUT.set("/PV1-17-9-3", "ISO"); 
		    terserOUT.set("/PV1-17-10", "L"); 

		    terserOUT.set("/PV1-19-4-2", "1.2.40.0.10.1.6.1.1.1.382.1.1"); 
		    terserOUT.set("/PV1-19-4-3", "ISO"); 
		    terserOUT.set("/PV1-19-5", "VN"); 
		    
		    terserOUT.set("/PV1-50-4-2", "1.2.40.0.10.1.6.1.1.1.382.1.1"); 
		    terserOUT.set("/PV1-50-4-3", "ISO"); 
		    
		    terserOUT.set("/PV1-50-5", "MR");
		    terserOUT.set("/PV1-51", "V");
		    
		    return hl7;
	}
	
	  /**
	   * Any exception is printed and not rethrown, so main ends normally even when building or
	   * encoding fails.
	   */
	  public static void main(String args[]) {
		  try {

			  Message out = getMessage();
			 
		     // Encoding produces carriage-return-separated segments using the separators from
		     // MSH-1 and MSH-2.
		     String s_out =new PipeParser().encode(out);  
		     System.out.println(s_out);
		  } catch (Exception e) {
		      e.printStackTrace();
		  }
	  }		

}
