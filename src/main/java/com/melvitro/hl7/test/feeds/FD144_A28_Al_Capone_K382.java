/*
 * Assembles a fixed HL7 v2.5 ADT A28 message from carriage-return-separated segments and parses it
 * with PipeParser; main prints its re-encoded text.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

public class FD144_A28_Al_Capone_K382 {
	
	public static Message getMessage() throws Exception {
		StringBuffer msg = new StringBuffer();
		// MSH-9 names structure ADT_A05, which decides the parsed message class.
		msg.append("MSH|^~\\&|^1.2.40.0.10.1.6.1.1.1.382.3.1.2.1^ISO|^1.2.40.0.10.1.6.1.1.1.382.3.1.1.1^ISO|^1.2.40.0.10.1.6.1.0.1.000.3.1.2.1^ISO|^1.2.40.0.10.1.6.1.0.1.000.3.1.1.1^ISO|20071022170008||ADT^A28^ADT_A05|32700001|T|2.5^AT|||||AT|UNICODE UTF-8\r");
		msg.append("EVN|A28|20071022170008|||TUSR^Testuser^Otto^^^^^^&1.2.40.0.10.1.6.1.1.1.382.3.1.3.3&ISO^^^^EI\r");
		msg.append("PID|||0001Capone^3^M11^&1.2.40.0.10.1.6.1.1.1.382.3.1.3.1&ISO^PI~111111SS^^^&1.2.40.0.10.1.4.1.1&ISO^SS~^^^&1.2.40.0.10.1.4.1.22&ISO^HC||Capone^Al^^^^^L~Capone^Vincenzo^^^^^B||18990117|M|Scarface||1 S Michigan Ave^^Chicago^^1010^USA^H|||||||||||||||AT^^HL70171|||||||20080923165934\r");
		// A minimal PV1 sets only field 2, the patient class.
		msg.append("PV1||N\r");
		
		
        // Parse errors propagate through the throws clause to the caller.
        Message toSend = new PipeParser().parse(msg.toString());
        return toSend;
	}
	
	public static void main(String[] args) {
		try
		{
			Message out = getMessage();
			String s_out = new PipeParser().encode(out);
			System.out.println(s_out);
		} 
		catch ( Exception e ) {
	        // Failures are only printed, so main still exits normally.
	        e.printStackTrace();
	    }
	}

}
