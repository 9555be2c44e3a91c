/*
 * Builds an HL7 v2.5 QBP^Q23 patient identifier query with the HAPI Terser and prints it in
 * pipe-delimited form. getMessage creates an empty QBP_Qnn model by reflection, then fills the MSH
 * header, the QPD query parameters and RCP, and returns the message. main encodes that message
 * with PipeParser and writes it to standard output.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.MessageIDGenerator;
import ca.uhn.hl7v2.util.Terser;

public class FD111_Q23_PIX_Query_Stravinsky_A_K377  {
	
	public static Message getMessage() throws Exception  {
		  // The class name is derived from the version string, so changing "2.5" changes which
		  // model package is loaded.
		  String qbpClassName = DefaultModelClassFactory.getVersionPackageName("2.5") + "message.QBP_Qnn";
		 Message hl7 = null;		 
		  try {
		       Class rspClass = Class.forName(qbpClassName);
		       hl7 = (Message)rspClass.newInstance();
		  } catch(Exception e) {
		       // Any reflection failure is rethrown as an HL7Exception naming the class and
		       // keeping the original stack trace.
		       HL7Exception eb = new HL7Exception("Can't instantiate QBP of class " + qbpClassName + ": " + e.getClass().getName(), e);
		       eb.setStackTrace(e.getStackTrace());
		       throw eb;
		  }
		  
		  Terser terserOUT = new Terser(hl7);
		    terserOUT.set("/MSH-1", "|"); //Field Separator
		    terserOUT.set("/MSH-2", "^~\\&"); //Encoding Chars
		    // The namespace component is passed null, so the application identity rests on
		    // components 2 and 3.
		    terserOUT.set("/MSH-3-1", null); 
		    terserOUT.set("/MSH-3-2", "1.2.40.0.10.1.6.1.1.1.377.2.1.2.1");
		    terserOUT.set("/MSH-3-3", "ISO"); //Sending Application
		    
		    terserOUT.set("/MSH-4-1", null); 
		    terserOUT.set("/MSH-4-2", "1.2.40.0.10.1.6.1.1.1.377.2.1.2.1");
		    terserOUT.set("/MSH-4-3", "ISO"); //Sending Facility

		    terserOUT.set("/MSH-5-1", null); 
		    terserOUT.set("/MSH-5-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.2.1");
		    terserOUT.set("/MSH-5-3", "ISO"); //Receiving Application
		    
		    terserOUT.set("/MSH-6-1", null); 
		    terserOUT.set("/MSH-6-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.1.1");
		    terserOUT.set("/MSH-6-3", "ISO"); //Receiving Facility
		    
		    // The timestamp is fixed, so repeated runs differ only in MSH-10.
		    terserOUT.set("/MSH-7", "20070301120346"); 
		    		    
		    terserOUT.set("/MSH-9-1", "QBP");
		    terserOUT.set("/MSH-9-2", "Q23");
		    terserOUT.set("/MSH-10", MessageIDGenerator.getInstance().getNewID()); //message control id
		    terserOUT.set("/MSH-11", "T"); //processing id
		    terserOUT.set("/MSH-12-1", "2.5"); //version id
		    terserOUT.set("/MSH-12-2-1", "AT"); //version id
		    
		    terserOUT.set("/MSH-17", "AT"); //country code
		    terserOUT.set("/MSH-18", "UNICODE UTF-8"); //character set
		  
		    terserOUT.set("/QPD-1", "IHE PIX Query"); 
		    terserOUT.set("/QPD-2", "QRY-1"); 
		    // QPD-3 holds the identifier being queried, and component 4 gives its assigning
		    // authority.
		    terserOUT.set("/QPD-3-1", "004.12123954318862"); 
		    terserOUT.set("/QPD-3-4-1", null); 
		    terserOUT.set("/QPD-3-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.3.1");
		    terserOUT.set("/QPD-3-4-3", "ISO"); 

		    //RCP|I
		    terserOUT.set("/RCP-1", "I"); 
		    
		    return hl7;
	}
	
	  public static void main(String args[]) {
		  try {

			  Message out = getMessage();
			 
		      // Encoding uses the separator and encoding characters set in MSH-1 and MSH-2.
		      String s_out =new PipeParser().encode(out);  
		      System.out.println(s_out);
		  } catch (Exception e) {
		      // Failures are printed only, so the program ends normally.
		      e.printStackTrace();
		  }
	  }	
}
