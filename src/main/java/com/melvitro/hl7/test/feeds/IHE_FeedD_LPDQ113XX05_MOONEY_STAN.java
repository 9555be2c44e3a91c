package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.MessageIDGenerator;
import ca.uhn.hl7v2.util.Terser;

/**
 * Builds one fixed HL7 v2.5 ADT_A05 test message for identifier LPDQ113XX05. main prints it in
 * pipe encoding.
 */
public class IHE_FeedD_LPDQ113XX05_MOONEY_STAN {
	
	
	/**
	 * Each call returns a new message. Every field is a constant except MSH-10, so two results
	 * differ only in their control id.
	 */
	public static Message getMessage() throws Exception {
		// Resolves the structure class from the package for version "2.5". It must agree with
		// MSH-12-1 and MSH-9-3 set below.
		String qbpClassName = DefaultModelClassFactory.getVersionPackageName("2.5") + "message.ADT_A05";		   
		Message toSend;
		try {		      
		    // instantiate an ADT_A05 of that version
		    Class rspClass = Class.forName(qbpClassName);
		    toSend = (Message) rspClass.newInstance();
		} catch (Exception e) {
		    // Any reflection failure, such as a missing class or no public no-arg constructor, is
		    // rethrown as HL7Exception with the original as cause. Copying its stack trace makes
		    // the trace point at the reflective call.
		    HL7Exception eb = new HL7Exception("Can't instantiate QBP of class " + qbpClassName + ": " + e.getClass().getName(), e);
		    eb.setStackTrace(e.getStackTrace());
		    throw(eb);
		}
		
		
		// Paths starting with "/" resolve from the message root. "-n" selects a component and
		// "(n)" a repetition.
		Terser terserOUT = new Terser(toSend);
		
		//MSH (1x)		
		terserOUT.set( "/MSH-1", "|" );  // MSH.1 - Field Seperator
		terserOUT.set( "/MSH-2", "^~\\&" );  // MSH.2 - Encoding Characters
		// HD.1 is given no value, so MSH-3 to MSH-6 identify their parties only by the HD.2 OID
		// with type ISO in HD.3.
		terserOUT.set( "/MSH-3-1", null );  // MSH.3.1 - HD.1
		terserOUT.set( "/MSH-3-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.2.1" );  // MSH.3.2 - HD.2
		terserOUT.set( "/MSH-3-3", "ISO" );  // MSH.3.3 - HD.3 ("ISO")
		terserOUT.set( "/MSH-4-1", null );  // MSH.4.1 - HD.1
		terserOUT.set( "/MSH-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.1.1" );  // MSH.4.2 - HD.2
		terserOUT.set( "/MSH-4-3", "ISO" );  // MSH.4.3 - HD.3 ("ISO")
		terserOUT.set( "/MSH-5-1", null );  // MSH.5.1 - HD.1
		terserOUT.set( "/MSH-5-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.2.1" );  // MSH.5.2 - HD.2
		terserOUT.set( "/MSH-5-3", "ISO" );  // MSH.5.3 - HD.3 ("ISO")
		terserOUT.set( "/MSH-6-1", null );  // MSH.6.1 - HD.1
		terserOUT.set( "/MSH-6-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.1.1" );  // MSH.6.2 - HD.2
		terserOUT.set( "/MSH-6-3", "ISO" );  // MSH.6.3 - HD.3 ("ISO")
		terserOUT.set( "/MSH-7", "20090301115246" );  // MSH.7 - DateTime		
		terserOUT.set( "/MSH-9-1", "ADT" );  // MSH.9.1 - Message Code
		terserOUT.set( "/MSH-9-2", "A05" );  // MSH.9.2 - Trigger Event		
		terserOUT.set( "/MSH-9-3", "ADT_A05" );  // MSH.9.3 - Message Structure		
		// Draws a fresh id from the shared generator on every call.
		terserOUT.set( "/MSH-10", MessageIDGenerator.getInstance().getNewID() );  // MSH.10 - Message Control Id
		terserOUT.set( "/MSH-11", "T" );  // MSH.11 - Processing Id		
		terserOUT.set( "/MSH-12-1", "2.5" );  // MSH.12.1 - Version Id		
		terserOUT.set( "/MSH-12-2-1", "AT" );  // MSH.12.2.1 - Internationalization Code		
		terserOUT.set( "/MSH-17", "AT" );  // MSH.17 - Country Code 
		terserOUT.set( "/MSH-18", "UNICODE UTF-8" );  // MSH.18 - Character Set

		//EVN (1..1)
		terserOUT.set( "/EVN-1", "A28" );  // EVN.1 - Event Type Code
		terserOUT.set( "/EVN-2", "20070301115246" );  // EVN.2 - Recorded Date Time		
		terserOUT.set( "/EVN-5-1", "BERGMANN" );  // EVN.5.1 - ID Number		
		terserOUT.set( "/EVN-5-2", "BERGMANN" );  // EVN.5.2 - FamilyName		
		terserOUT.set( "/EVN-5-3", "Lukas" );  // EVN.5.3 - GivenName		
		// This path is EVN-5 component 9, subcomponents 2 and 3.
		terserOUT.set( "/EVN-5-9-2", "1.2.40.0.10.1.6.1.1.1.377.1.1" );  // EVN.9.2 
		terserOUT.set( "/EVN-5-9-3", "ISO" );  // EVN.9.3
		terserOUT.set( "/EVN-5-13", "EI" );
		
		//PID (1..1)		
		terserOUT.set( "/PID-3(0)-1", "LPDQ113XX05" );  // PID.3.1 - ID Value
		terserOUT.set( "/PID-3(0)-2", "1" );  // PID.3.2 - Check Digit
		terserOUT.set( "/PID-3(0)-3", "M11" );  // PID.3.3 - Check Digit Scheme
		terserOUT.set( "/PID-3(0)-4-1", "IHEFACILITY" );  // PID.3.4.1 - Namespace
		terserOUT.set( "/PID-3(0)-4-2", "1.3.6.1.4.1.21367.3000.1.6" );  // PID.3.4.2 - OID
		terserOUT.set( "/PID-3(0)-4-3", "ISO" );  // PID.3.4.3 - Universal ID Type
		terserOUT.set( "/PID-3(0)-5", "PI" );  // PID.3.5 - Identifier Type Code
		terserOUT.set( "/PID-5(0)-1", "MOONEY" );  // PID.5.1 - FamilyName		
		terserOUT.set( "/PID-5(0)-2", "STAN" );  // PID.5.2 - GivenName
		terserOUT.set( "/PID-5(0)-7", "L" );  // PID.5.7 - Name Type Code
		terserOUT.set( "/PID-7", "19780920" );  // PID.7 - DOB
		terserOUT.set( "/PID-8", "M" );  // PID.8 - Gender
		terserOUT.set( "/PID-11-1", "100 TAYLOR" );  // PID.11.1 - Street Name
		terserOUT.set( "/PID-11-3", "ST LOUIS" );  // PID.11.3 - City
		terserOUT.set( "/PID-11-4", "MO" );  // PID.11.4 - State
		terserOUT.set( "/PID-11-5", "63110" );  // PID.11.5 - Postal Code		
		terserOUT.set( "/PID-33", "20090101" );  // PID.33 - Last Update Date/Time
		
		return toSend;
	}	
	
    public static void main(String[] args) {	   	
	   	try {
		   	Message out = getMessage();		   	
		   	// Encoding takes its delimiters from MSH-1 and MSH-2, so those must stay set.
		   	String s_out = new PipeParser().encode(out);		   		
		   	System.out.println(s_out);
	   	} catch (Exception e) {
	   		// Failures are only printed, and main returns normally.
	   		e.printStackTrace();
	   	}
    }
}
