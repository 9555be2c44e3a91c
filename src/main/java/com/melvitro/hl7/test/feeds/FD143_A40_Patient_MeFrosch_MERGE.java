/*
 * Builds a fixed HL7 v2.5 ADT A40 merge message from segment strings and parses it into a HAPI
 * Message; main re-encodes and prints it, or prints the stack trace on failure.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

/**
 * A40 - Merge patient information - patient identifier list
 **/
public class FD143_A40_Patient_MeFrosch_MERGE {

	public static Message getMessage() throws Exception {
		StringBuffer msg = new StringBuffer();
		// Segments end in carriage returns, the separator PipeParser expects, and MSH-9 names
		// structure ADT_A39, which selects the parsed message class.
		msg.append("MSH|^~\\&|^1.2.40.0.10.1.6.1.1.1.382.3.1.2.1^ISO|^1.2.40.0.10.1.6.1.1.1.382.3.1.1.1^ISO|^1.2.40.0.10.1.6.1.0.1.000.3.1.2.1^ISO|^1.2.40.0.10.1.6.1.0.1.000.3.1.1.1^ISO|20071022170008||ADT^A40^ADT_A39|32700004|T|2.5^AT|||||AT|UNICODE UTF-8\r");
		msg.append("EVN|A40|20071022170008|||TUSR^Testuser^Otto^^^^^^&1.2.40.0.10.1.6.1.1.1.382.3.1.3.3&ISO^^^^EI\r");
		msg.append("PID|||STP-327-1-3^3^M11^&1.2.40.0.10.1.6.1.1.1.382.3.1.3.1&ISO^PI~5178160864^^^&1.2.40.0.10.1.4.1.1&ISO^SS~^^^&1.2.40.0.10.1.4.1.22&ISO^HC||MeFrosch^Hubert^^^^Dr.^L~MeFrosch^Hubert^^^^^B||19640816|M|||stephansplatz 1-3^^Wien^^1010^AT^H|||||2^ledig^HL70002||||||||||AT^^HL70171|||||||20071128165934\r");
		// MRG carries the old identifier that is merged into the PID patient.
		msg.append("MRG|STP-327-1-1^^^&1.2.40.0.10.1.6.1.1.1.382.3.1.3.1&ISO^PI||||||EgDamien^Jean^^^^^L\r");
		
        
        Message toSend = new PipeParser().parse(msg.toString());
        return toSend;
	}
	
	public static void main(String[] args) {
		try
		{
			Message out = getMessage();
			// Re-encoding the parsed message shows what the parser kept.
			String s_out = new PipeParser().encode(out);
			System.out.println(s_out);
		} 
		catch ( Exception e ) {
	        e.printStackTrace();
	    }
	}

}
