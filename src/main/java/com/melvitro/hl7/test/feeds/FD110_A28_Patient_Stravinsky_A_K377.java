/*
 * Produces an HL7 v2.5 A28 add-patient test message in an ADT_A05 structure and prints it
 * pipe-encoded when run as a program. getMessage instantiates the empty structure reflectively,
 * then writes header, event, patient and visit fields through one Terser before returning it to
 * main, which encodes and prints it. Most values are literals, but the control id is drawn from
 * MessageIDGenerator, so successive calls differ in MSH-10. The patient carries five identifier
 * repetitions under three kinds of assigning authority.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.MessageIDGenerator;
import ca.uhn.hl7v2.util.Terser;

public class FD110_A28_Patient_Stravinsky_A_K377 {

	
	/**
	 * Returns a new message per call; reflection failures are wrapped in HL7Exception, and errors
	 * from Terser or the id generator propagate through the throws clause.
	 */
	public static Message getMessage() throws Exception  {
		  // The structure class name comes from the version 2.5 package plus message.ADT_A05,
		  // matching MSH-12-1 and MSH-9-3.
		  String uqpClassName = DefaultModelClassFactory.getVersionPackageName("2.5") + "message.ADT_A05";
		 Message hl7 = null;		 
		  try {
		       Class uqpClass = Class.forName(uqpClassName);
		       hl7 = (Message)uqpClass.newInstance();
		  } catch(Exception e) {
		       HL7Exception eb = new HL7Exception("Can't instantiate QBP of class " + uqpClassName + ": " + e.getClass().getName(), e);
		       // The wrapper takes the cause's stack trace so it reports where instantiation
		       // failed.
		       eb.setStackTrace(e.getStackTrace());
		       throw eb;
		  }
		  
		  // Paths name segment-field-component-subcomponent, with (n) as a zero-based repetition
		  // index.
		  Terser terserOUT = new Terser(hl7);
		  
		    // PipeParser reads the separators from MSH-1 and MSH-2 during encoding, so both must
		    // be present.
		    terserOUT.set("/MSH-1", "|"); //Field Separator
		    terserOUT.set("/MSH-2", "^~\\&"); //Encoding Chars
		    terserOUT.set("/MSH-3-1", null); 
		    // Here the sending application has a universal id in component 2, alongside the null
		    // namespace and ISO type.
		    terserOUT.set("/MSH-3-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.2.1");
		    terserOUT.set("/MSH-3-3", "ISO"); //Sending Application
		    
		    terserOUT.set("/MSH-4-1", null); 
		    terserOUT.set("/MSH-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.1.1");
		    terserOUT.set("/MSH-4-3", "ISO"); //Sending Facility

		    terserOUT.set("/MSH-5-1", null); 
		    terserOUT.set("/MSH-5-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.2.1");
		    terserOUT.set("/MSH-5-3", "ISO"); //Receiving Application
		    
		    terserOUT.set("/MSH-6-1", null); 
		    terserOUT.set("/MSH-6-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.1.1");
		    terserOUT.set("/MSH-6-3", "ISO"); //Receiving Facility
		    
		    terserOUT.set("/MSH-7", "20070301115246"); 
		    		    
		    terserOUT.set("/MSH-9-1", "ADT");
		    // Trigger A28 uses the ADT_A05 structure, agreeing with the class created above.
		    terserOUT.set("/MSH-9-2", "A28");
		    terserOUT.set("/MSH-9-3", "ADT_A05");
		    // The generator hands out a new id per call, so unlike the other literals this field
		    // differs between runs.
		    terserOUT.set("/MSH-10", MessageIDGenerator.getInstance().getNewID()); //message control id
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
		    terserOUT.set("/EVN-5-9-2", "1.2.40.0.10.1.6.1.1.1.377.1.1");
		    terserOUT.set("/EVN-5-9-3", "ISO");
		    terserOUT.set("/EVN-5-13", "EI");

		    
		    // Repetition 0 is the PI-typed patient id; repetitions 1 and 2 are SS-typed ids under
		    // one shared authority, and 3 and 4 are RRI ids whose authority has both a namespace
		    // and a universal id.
		    terserOUT.set("/PID-3(0)-1", "004.12123954318862"); 
		    terserOUT.set("/PID-3(0)-2", "1"); 
		    terserOUT.set("/PID-3(0)-3", "M11"); 
		    terserOUT.set("/PID-3(0)-4-1", null); 
		    terserOUT.set("/PID-3(0)-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.3.1");
		    terserOUT.set("/PID-3(0)-4-3", "ISO"); 
		    terserOUT.set("/PID-3(0)-5", "PI"); 

		    terserOUT.set("/PID-3(1)-1", "88889999"); 
		    terserOUT.set("/PID-3(1)-4-1", null); 
		    terserOUT.set("/PID-3(1)-4-2", "1.2.40.0.10.1.4.1.1");
		    terserOUT.set("/PID-3(1)-4-3", "ISO"); 
		    terserOUT.set("/PID-3(1)-5", "SS"); 

		    terserOUT.set("/PID-3(2)-1", "77779999"); 
		    terserOUT.set("/PID-3(2)-4-1", null); 
		    terserOUT.set("/PID-3(2)-4-2", "1.2.40.0.10.1.4.1.1");
		    terserOUT.set("/PID-3(2)-4-3", "ISO"); 
		    terserOUT.set("/PID-3(2)-5", "SS"); 
		    
		    terserOUT.set("/PID-3(3)-1", "002.12123954595853"); 
		    terserOUT.set("/PID-3(3)-2", "1"); 
		    terserOUT.set("/PID-3(3)-3", "M11"); 
		    // Unlike the other repetitions, this authority sets component 1 instead of leaving it
		    // null.
		    terserOUT.set("/PID-3(3)-4-1", "201.1.1"); 
		    terserOUT.set("/PID-3(3)-4-2", "1.3.6.1.4.1.21998.99.1.3");
		    terserOUT.set("/PID-3(3)-4-3", "ISO"); 
		    terserOUT.set("/PID-3(3)-5", "RRI"); 

		    terserOUT.set("/PID-3(4)-1", "002.12123957287022"); 
		    terserOUT.set("/PID-3(4)-2", "1"); 
		    terserOUT.set("/PID-3(4)-3", "M11"); 
		    terserOUT.set("/PID-3(4)-4-1", "201.1.1"); 
		    terserOUT.set("/PID-3(4)-4-2", "1.3.6.1.4.1.21998.99.1.3");
		    terserOUT.set("/PID-3(4)-4-3", "ISO"); 
		    terserOUT.set("/PID-3(4)-5", "RRI"); 
		    
		    terserOUT.set("/PID-5(0)-1", "Stravinsky"); 
		    terserOUT.set("/PID-5(0)-2", "Igor"); 
		    terserOUT.set("/PID-5(0)-7", "L"); 
		    
		    terserOUT.set("/PID-7", "18820617"); 
		    terserOUT.set("/PID-8", "M"); 
		    
		    // The address sets no type in component 7 here.
		    terserOUT.set("/PID-11-1", "Red Square 22"); 
		    terserOUT.set("/PID-11-3", "Oranienbaum"); 
		    terserOUT.set("/PID-11-5", "RU-100"); 
		    terserOUT.set("/PID-11-6", "RU"); 

		    terserOUT.set("/PID-26-1", "RU"); 
		    terserOUT.set("/PID-26-3", "HL70171"); 

		    terserOUT.set("/PID-33", "20010101");


		    // Each visit field below reuses the sending authority's universal id in HD
		    // sub-components 2 and 3, typed ISO.
		    terserOUT.set("/PV1-2", "N"); 
		    terserOUT.set("/PV1-3-11-2", "1.2.40.0.10.1.6.1.1.1.377.1.1"); 
		    terserOUT.set("/PV1-3-11-3", "ISO"); 
		    terserOUT.set("/PV1-6-11-2", "1.2.40.0.10.1.6.1.1.1.377.1.1"); 
		    terserOUT.set("/PV1-6-11-3", "ISO"); 
		    
		    terserOUT.set("/PV1-17-9-2", "1.2.40.0.10.1.6.1.1.1.377.1.1"); 
		    terserOUT.set("/PV1-17-9-3", "ISO"); 
		    terserOUT.set("/PV1-17-10", "L"); 

		    terserOUT.set("/PV1-19-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1"); 
		    terserOUT.set("/PV1-19-4-3", "ISO"); 
		    terserOUT.set("/PV1-19-5", "VN"); 
		    
		    terserOUT.set("/PV1-50-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1"); 
		    terserOUT.set("/PV1-50-4-3", "ISO"); 
		    
		    terserOUT.set("/PV1-50-5", "MR");
		    terserOUT.set("/PV1-51", "V");
		    
		    return hl7;
	}
	
	  /**
	   * Exceptions are printed and swallowed, so main returns normally even if building, id
	   * generation or encoding fails.
	   */
	  public static void main(String args[]) {
		  try {

			  Message out = getMessage();
			 
		      // The encoded text separates segments with carriage returns, using the MSH-1 and
		      // MSH-2 separators.
		      String s_out =new PipeParser().encode(out);  
		      System.out.println(s_out);
		  } catch (Exception e) {
		      e.printStackTrace();
		  }
	  }	
	
	
	
}
