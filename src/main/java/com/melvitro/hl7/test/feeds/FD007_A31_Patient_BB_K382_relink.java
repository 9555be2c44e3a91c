/*
 * Builds one fixed HL7 v2.5 ADT^A31 message for a test patient. When run, it prints the message as
 * pipe-delimited v2 text and then as the HL7 v3 XML that RecordRevisedMapper derives from it.
 * getMessage creates an empty ADT_A05 structure by reflection, fills it field by field through a
 * HAPI Terser and returns it; main is its only caller here. The patient has three PID-3
 * identifiers, two name repetitions, an address and visit data. No state is kept between calls, so
 * each call yields an independent message.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.hl7v3.mapping.v2v3.pix.RecordRevisedMapper;
import com.spirit.hl7v3.util.MarshallerProvider;
import com.spirit.hl7v3.ws.common.PRPAIN201302UV02;

// ADT^A31 test feed for patient BB at K382 (relink)
public class FD007_A31_Patient_BB_K382_relink {
	
	/**
	 * Does nothing; every other member is static and keeps no state.
	 */
	public FD007_A31_Patient_BB_K382_relink() {
		
	}
	
 
    /**
     * Throws HL7Exception when the structure class cannot be created. A Terser.set call that
     * rejects a path or value throws straight out of here.
     */
    public static Message getMessage() throws Exception {
    	// getVersionPackageName turns the version string into HAPI's model package for v2.5, so
    	// appending message.ADT_A05 names the generated class for the structure that A31 events
    	// use, which matches MSH-9-3 below.
    	String qbpClassName = DefaultModelClassFactory.getVersionPackageName("2.5") + "message.ADT_A05";                
        Message toSend;
        try {
            Class rspClass = Class.forName(qbpClassName);
            toSend = (Message) rspClass.newInstance();
        }
        catch (Exception e) {
            HL7Exception eb = new HL7Exception("Can't instantiate QBP of class " + qbpClassName + ": " + e.getClass().getName(), e);
            // Copying the cause's stack trace makes the new exception point at the failed
            // reflective call instead of at this catch block.
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
 
        // Paths read /SEGMENT-field(repetition)-component-subcomponent, with repetitions counted
        // from zero: /PID-3(2)-4-2 is subcomponent 2 of component 4 in the third PID-3 repetition.
        Terser terserOUT = new Terser(toSend);
        
    	//-- senden
        terserOUT.set("/MSH-1",           "|");
        // The Java literal holds the four characters ^~\& (component, repetition, escape and
        // subcomponent delimiters). PipeParser.encode in main reads MSH-1 and MSH-2 to delimit its
        // output.
        terserOUT.set("/MSH-2",           "^~\\&");
        // Sender and receiver fields are HD types whose namespace part is set to null, which
        // leaves the ISO-typed universal identifier in components 2 and 3. Here the sending
        // application and facility hold the same identifier.
        terserOUT.set("/MSH-3-1",         null);
        terserOUT.set("/MSH-3-2",         "1.2.40.0.10.1.6.1.1.1.382.2.1.2.1");
        terserOUT.set("/MSH-3-3",         "ISO");
        terserOUT.set("/MSH-4-1",         null);
        terserOUT.set("/MSH-4-2",         "1.2.40.0.10.1.6.1.1.1.382.2.1.2.1");
        terserOUT.set("/MSH-4-3",         "ISO");
        terserOUT.set("/MSH-5-1",         null);
        terserOUT.set("/MSH-5-2",         "1.2.40.0.10.1.6.1.0.1.000.2.1.2.1");
        terserOUT.set("/MSH-5-3",         "ISO");                    
        terserOUT.set("/MSH-6-1",         null);
        terserOUT.set("/MSH-6-2",         "1.2.40.0.10.1.6.1.0.1.000.2.1.1.1");
        terserOUT.set("/MSH-6-3",         "ISO");
        terserOUT.set("/MSH-7",           "20070301121046");
        
        terserOUT.set("/MSH-9-1",         "ADT");
        terserOUT.set("/MSH-9-2",         "A31");  
        terserOUT.set("/MSH-9-3",         "ADT_A05");  
                
        terserOUT.set("/MSH-10",          "23662905");
        terserOUT.set("/MSH-11",          "T");
        terserOUT.set("/MSH-12-1",        "2.5");
        terserOUT.set("/MSH-12-2-1",      "AT");
        terserOUT.set("/MSH-17",          "AT");
        terserOUT.set("/MSH-18",          "UNICODE UTF-8"); 
                
        terserOUT.set("/EVN-1",  		  "A31");                
        terserOUT.set("/EVN-2",  		  "20070301120346");                
        // EVN-5 is an XCN: components 1 to 3 are the ID, family name and given name, 9 is the
        // assigning authority and 13 is the identifier type.
        terserOUT.set("/EVN-5-1",         "MUSTER");
        terserOUT.set("/EVN-5-2",         "MUSTER");
        terserOUT.set("/EVN-5-3",         "Max");
        terserOUT.set("/EVN-5-9-2", "1.2.40.0.10.1.6.1.1.1.377.1.1");
        terserOUT.set("/EVN-5-9-3", "ISO");
        terserOUT.set("/EVN-5-13",           "EI");
               
        // PATIENT-BB_K382      
		terserOUT.set("/PID-3(0)-1",      "PATIENT-BB");           
		// Repetition 0 is the PI-typed identifier, with its check digit and check-digit scheme in
		// components 2 and 3 and its assigning authority in component 4.
		terserOUT.set("/PID-3(0)-2",      "8");		
		terserOUT.set("/PID-3(0)-3",      "M11");		
		terserOUT.set("/PID-3(0)-4-1",    null);
		terserOUT.set("/PID-3(0)-4-2",    "1.2.40.0.10.1.6.1.1.1.382.2.1.3.1");
		terserOUT.set("/PID-3(0)-4-3",    "ISO");
		terserOUT.set("/PID-3(0)-5",      "PI");
		       
		terserOUT.set("/PID-3(1)-1",      "2347230286");		
		terserOUT.set("/PID-3(1)-4-1",    null);
		terserOUT.set("/PID-3(1)-4-2", 	  "1.2.40.0.10.1.4.1.1");
		terserOUT.set("/PID-3(1)-4-3",    "ISO");
		terserOUT.set("/PID-3(1)-5",      "SS");
		
		// The HC repetition has a null ID, so only its authority and type code are set.
		terserOUT.set("/PID-3(2)-1",      null);		
		terserOUT.set("/PID-3(2)-4-1",    null);
		terserOUT.set("/PID-3(2)-4-2",    "1.2.40.0.10.1.4.1.22");
		terserOUT.set("/PID-3(2)-4-3",    "ISO");
		terserOUT.set("/PID-3(2)-5",      "HC");
		
        terserOUT.set("/PID-5(0)-1",      "Patient BB");  
        terserOUT.set("/PID-5(0)-2",      "Hans");  
        terserOUT.set("/PID-5(0)-7",      "L");

        terserOUT.set("/PID-5(1)-1",      "Patient BB");  
        terserOUT.set("/PID-5(1)-2",      "Hans");  
        terserOUT.set("/PID-5(1)-7",      "B");

        terserOUT.set("/PID-7",      	  "19860223");  
        terserOUT.set("/PID-8",      	  "M");

        terserOUT.set("/PID-11-1",        "Biebergasse 1");  
        terserOUT.set("/PID-11-3",        "Wien");  
        terserOUT.set("/PID-11-5",        "1010");  
        terserOUT.set("/PID-11-6",        "AT");  
        terserOUT.set("/PID-11-7",        "H");  		
		
        terserOUT.set("/PID-16-1",        "5");
        terserOUT.set("/PID-16-2",        "gesch.");
        terserOUT.set("/PID-16-3",        "HL70002");
        
		terserOUT.set("/PID-26-1",        "AT");
		terserOUT.set("/PID-26-3",        "HL70171");
        
        terserOUT.set("/PID-33",          "20010104");
            		
        // Each PV1 composite below gets only its assigning authority and, where present, a type
        // code: PV1-19 is typed VN and PV1-50 is typed MR.
        terserOUT.set("/PV1-2",           "N");          		
        terserOUT.set("/PV1-3-11-2",      "1.2.40.0.10.1.6.1.1.1.377.1.1");
        terserOUT.set("/PV1-3-11-3",      "ISO");
        
        terserOUT.set("/PV1-6-11-2",      "1.2.40.0.10.1.6.1.1.1.377.1.1");
        terserOUT.set("/PV1-6-11-3",      "ISO");          
        
        terserOUT.set("/PV1-17-9-2",      "1.2.40.0.10.1.6.1.1.1.377.1.1");          	
        terserOUT.set("/PV1-17-9-3",      "ISO");
        terserOUT.set("/PV1-17-10",       "L");

        terserOUT.set("/PV1-19-4-2",      "1.2.40.0.10.1.6.1.1.1.377.1.1");
        terserOUT.set("/PV1-19-4-3",      "ISO");
        terserOUT.set("/PV1-19-5",        "VN");
        
        terserOUT.set("/PV1-50-4-2",      "1.2.40.0.10.1.6.1.1.1.377.1.1");
        terserOUT.set("/PV1-50-4-3",      "ISO");
        terserOUT.set("/PV1-50-5",        "MR");

        terserOUT.set("/PV1-51",          "V");                
        
        return toSend;
    }
    
    @SuppressWarnings("unchecked")
	public static void main(String[] args) {
    	try {
			Message out = getMessage();
			
			PipeParser pp = new PipeParser();
			String s_out = pp.encode(out);
			
			System.out.println(s_out);
			System.out.println();

			RecordRevisedMapper mapper = new RecordRevisedMapper();
		
			// The cast expects the mapper to return a PRPAIN201302UV02 for this A31. Any other
			// result throws ClassCastException, which the catch below reports.
			PRPAIN201302UV02 v3msg = (PRPAIN201302UV02) mapper.map_v2v3(out);		 

			MarshallerProvider.getPixManagerMarshaller().marshal(v3msg, System.out);
						
		} catch (Exception e) {
			// Any failure is printed to standard error and main returns normally.
			e.printStackTrace();
		}     	
    }    
}
