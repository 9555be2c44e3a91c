/*
 * Builds a fixed HL7 v2.5 ADT^A28 message for one test patient and can print it from main.
 * getMessage instantiates ADT_A05 through reflection and then sets MSH, EVN, one PID identifier
 * pair, one legal name, birth data, a home address and citizenship. It also sets PV1 location,
 * doctor and visit identifiers, all through a single Terser over the same object. main encodes the
 * result with a PipeParser.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

/**
 *FD100_A28_Patient_Schumann_A_K377
 *Test feed: builds an ADT^A28^ADT_A05 message registering patient Schumann (377)
 * 
 */
public class FD100_A28_Patient_Schumann_A_K377 {
	
    /**
     * Each call returns a new, fully populated message. An HL7Exception is thrown if the structure
     * class can't be created or a Terser path can't be resolved.
     */
    public static Message getMessage() throws Exception {

    	// constructs the message to send
        String qbpClassName = DefaultModelClassFactory.getVersionPackageName("2.5") + "message.ADT_A05";
        Message toSend;
        try {
            Class rspClass = Class.forName(qbpClassName);
            toSend = (Message) rspClass.newInstance();
        } catch (Exception e) {
            HL7Exception eb = new HL7Exception("Can't instantiate QBP of class " + qbpClassName + ": " + e.getClass().getName() , e);
   
            // The stack trace is taken from the cause, so the trace printed by main starts at the
            // reflective call.
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
        // A path such as "/PV1-17-9-2" is field 17, component 9, subcomponent 2. Intermediate
        // structures are created as the path is walked.
        Terser terserOUT = new ca.uhn.hl7v2.util.Terser(toSend);
                
        //MSH-1-1        
        terserOUT.set( "/MSH-1", "|" );
        //MSH-2-1        
        terserOUT.set( "/MSH-2", "^~\\&" );
        //MSH-3-1        
        terserOUT.set( "/MSH-3-1", null );
        // Component 1 gets no value, so each of MSH-3 to MSH-6 is identified only by the universal
        // ID in component 2 and "ISO" in component 3.
        terserOUT.set( "/MSH-3-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.2.1" );
        terserOUT.set( "/MSH-3-3", "ISO" );
        //MSH-4-1        
        terserOUT.set( "/MSH-4-1", null );
        terserOUT.set( "/MSH-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.1.1" );
        terserOUT.set( "/MSH-4-3", "ISO" );
        //MSH-5-1        
        terserOUT.set( "/MSH-5-1", null );
        terserOUT.set( "/MSH-5-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.2.1" );
        terserOUT.set( "/MSH-5-3", "ISO" );
        //MSH-6-1        
        terserOUT.set( "/MSH-6-1", null );
        terserOUT.set( "/MSH-6-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.1.1" );
        terserOUT.set( "/MSH-6-3", "ISO" );
        //MSH-7-1        
        terserOUT.set( "/MSH-7", "20070301115246" );
        //MSH-9-1        
        terserOUT.set( "/MSH-9-1", "ADT" );
        // Event, structure and EVN-1 must stay consistent. Changing the trigger event here also
        // means changing EVN-1 below.
        terserOUT.set( "/MSH-9-2", "A28" );
        terserOUT.set( "/MSH-9-3", "ADT_A05" );
        //MSH-10-1        
        terserOUT.set( "/MSH-10", "23662891" );
        //MSH-11-1        
        terserOUT.set( "/MSH-11", "T" );
        //MSH-12-1     
        terserOUT.set( "/MSH-12-1", "2.5" );
        terserOUT.set( "/MSH-12-2-1", "AT" );
        //MSH-17-1     
        terserOUT.set( "/MSH-17", "AT" );
        //MSH-18-1     
        terserOUT.set( "/MSH-18", "UNICODE UTF-8" );
        //EVN-1-1        
        terserOUT.set( "/EVN-1", "A28" );
        //EVN-2-1        
        terserOUT.set( "/EVN-2", "20070301115246" );
        //EVN-5-1     
        terserOUT.set( "/EVN-5-1", "MUSTERMANN" );
        terserOUT.set( "/EVN-5-2", "MUSTERMANN" );
        terserOUT.set( "/EVN-5-3", "Max" );
        //EVN-9-2        
        terserOUT.set( "/EVN-5-9-2", "1.2.40.0.10.1.6.1.1.1.377.1.1" );
        terserOUT.set( "/EVN-5-9-3", "ISO" );
        //EVN-13        
        
        terserOUT.set( "/EVN-5-13", "EI" );            


        //PID-3-1     
        terserOUT.set( "/PID-3(0)-1", "PATIENT-Schumann-377" );
        // The "PI" identifier uses an authority in component 4 that ends differently from the
        // MSH-3 value above. Each is set independently.
        terserOUT.set( "/PID-3(0)-2", "1" );
        terserOUT.set( "/PID-3(0)-3", "M11" );        
        terserOUT.set( "/PID-3(0)-4-1", null );
        terserOUT.set( "/PID-3(0)-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.3.1" );
        terserOUT.set( "/PID-3(0)-4-3", "ISO" );        
        terserOUT.set( "/PID-3(0)-5", "PI" );        
        //PID-3-1     
        terserOUT.set( "/PID-3(1)-1", "000000S11" );
        // The second repetition has type "SS". Its component 2 and component 3 are left unset, so
        // no check digit is sent for it.
        terserOUT.set( "/PID-3(1)-4-1", null );
        terserOUT.set( "/PID-3(1)-4-2", "1.2.40.0.10.1.4.1.1" );
        terserOUT.set( "/PID-3(1)-4-3", "ISO" );        
        terserOUT.set( "/PID-3(1)-5", "SS" );        
        //PID-5-1     
        terserOUT.set( "/PID-5(0)-1", "Schumann" );
        terserOUT.set( "/PID-5(0)-2", "Clara" );        
        terserOUT.set( "/PID-5(0)-7", "L" );        
        //PID-7-1     
        terserOUT.set( "/PID-7", "18190913" );
        //PID-8-1     
        terserOUT.set( "/PID-8", "F" );
        // PID-11-1
        terserOUT.set( "/PID-11-1", "StephanPlatz 1" );
        terserOUT.set( "/PID-11-3", "Hanover" );
        terserOUT.set( "/PID-11-5", "1010" );
        terserOUT.set( "/PID-11-6", "AT" );           
        // Component 7 is the address type, "H" here. PID-11 has a single repetition, so no index
        // is given.
        terserOUT.set( "/PID-11-7", "H" );           
        // PID-26-1
        terserOUT.set( "/PID-26-1", "DE" );
        // Component 3 names table HL70171, the coding system for the citizenship code "DE" in
        // component 1.
        terserOUT.set( "/PID-26-3", "HL70171" );           
        terserOUT.set( "/PID-33", "20010101" );        
        //PV1-2-1     
        terserOUT.set( "/PV1-2", "N" );        

        //PV1-3-11-2     
        
        terserOUT.set( "/PV1-3-11-2", "1.2.40.0.10.1.6.1.1.1.377.1.1" );
        terserOUT.set( "/PV1-3-11-3", "ISO" );               
        
        //PV1-6-11-2
        
        terserOUT.set( "/PV1-6-11-2", "1.2.40.0.10.1.6.1.1.1.377.1.1" );
        terserOUT.set( "/PV1-6-11-3", "ISO" );         
 
        //PV1-17-9-2
        
        terserOUT.set( "/PV1-17-9-2", "1.2.40.0.10.1.6.1.1.1.377.1.1" );
        terserOUT.set( "/PV1-17-9-3", "ISO" );          
        // For the PV1-17 doctor, component 9 holds the assigning authority and component 10 the
        // name type code.
        terserOUT.set( "/PV1-17-10", "L" );
        
        //PV1-19-4-2
        
        terserOUT.set( "/PV1-19-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1" );
        terserOUT.set( "/PV1-19-4-3", "ISO" );              
        terserOUT.set( "/PV1-19-5", "VN" );   
        
        //PV1-50-4-2
        
        terserOUT.set( "/PV1-50-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1" );
        terserOUT.set( "/PV1-50-4-3", "ISO" );   
        
        // PV1-50 reuses the location authority with identifier type "MR", and PV1-51 is the visit
        // indicator.
        terserOUT.set( "/PV1-50-5", "MR" );   
        //PV1-51
        terserOUT.set( "/PV1-51", "V" );           
           
        return toSend;
        
     }
     
     public static void main( String[] args ) {
        try{
           // Builds the message, encodes it with a PipeParser and prints the text. Failures are
           // printed and swallowed.
           Message out = FD100_A28_Patient_Schumann_A_K377.getMessage();
           
           PipeParser parser = new PipeParser();
           String s_out = parser.encode(out);
           System.out.println( s_out );
       }
       catch ( Exception e ) {
           e.printStackTrace();
       }
   }
    
     
}
