/*
 * Test feed that builds a fixed ADT^A40 merge message. PID carries the surviving patient and MRG
 * carries the id of the patient merged into it. The text is parsed with PipeParser, and main
 * prints the message re-encoded.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

/**
 * A40 - Merge patient information - patient identifier list
 **/
public class FD048_A40_Merge_Neri_Rossi_K377 {

	public static Message getMessage() throws Exception {
		// Each segment ends with a carriage return, the HL7 v2 segment terminator that PipeParser
		// splits on.
		StringBuffer msg = new StringBuffer();
		// The escaped "^~\\&" in the Java source yields the encoding characters ^~\& as MSH-2.
		msg.append("MSH|^~\\&|^1.2.40.0.10.1.6.1.1.1.377.1.1.2.1^ISO|^1.2.40.0.10.1.6.1.1.1.377.1.1.1.1^ISO|^1.2.40.0.10.1.6.1.0.1.000.2.1.2.1^ISO|^1.2.40.0.10.1.6.1.0.1.000.2.1.1.1^ISO|20070301120846||ADT^A40^ADT_A39|23662948|T|2.5^AT|||||AT|UNICODE UTF-8\r");
		msg.append("EVN|A40|20070301120846|||MUSTERMANN^MUSTERMANN^Max||||^1.2.40.0.10.1.6.1.1.1.377.1.1^ISO||||EI\r");
		msg.append("PID|||PATIENT-Rossi-A^1^M11^&1.2.40.0.10.1.6.1.1.1.377.1.1.3.1&ISO^PI~000000011^^^&1.2.40.0.10.1.4.1.1&ISO^SS||Rossi^Paolo^^^^^L~Rossi^Paolo^^^^^B||19500203|M|||via Garibaldi 56b^^Roma^^0100^IT|||||||||||||||IT^^HL70171|||||||20010103\r");
		// MRG-1 names the prior identifier, the one that disappears into the PID patient.
		msg.append("MRG|PATIENT-Neri-A^^^&1.2.40.0.10.1.6.1.1.1.377.1.1.3.1&ISO^PI||||||Neri^Marco^^^^^L\r");
		
        
        // An HL7Exception from a malformed segment propagates to the caller of getMessage.
        Message toSend = new PipeParser().parse(msg.toString());
        return toSend;
	}
	
	public static void main(String[] args) {
		try
		{
			Message out = getMessage();
			// Encoding the parsed message back to text shows the message as the parser understood
			// it.
			String s_out = new PipeParser().encode(out);
			System.out.println(s_out);
		} 
		catch ( Exception e ) {
	        e.printStackTrace();
	    }
	}

}
