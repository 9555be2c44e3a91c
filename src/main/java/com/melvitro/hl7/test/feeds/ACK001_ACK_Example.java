/*
 * Builds a fixed HL7 v2.5 acknowledgement from pipe-delimited text and parses it into a message
 * object, which main re-encodes and prints.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

public class ACK001_ACK_Example {
    
    public static Message getMessage() throws Exception {
        
        StringBuffer msg = new StringBuffer();
        // Each segment must end with a carriage return, the segment separator the pipe parser
        // expects; the backslash is doubled only for Java.
        msg.append("MSH|^~\\&|a1|a2|b1|b2|20090129163317.291+0100||ACK|73888|T|2.5\r");
        // AA is the HL7 application-accept code, followed by the control ID of the acknowledged
        // message.
        msg.append("MSA|AA|23662885\r");
        
        // Now parse the message
        Message toSend = new PipeParser().parse(msg.toString());
        
        return toSend;
    }

    public static void main(String[] args) {
        
        try {
            Message out = getMessage();
            
            // Encoding the parsed message again shows the text round-trips through the parser.
            String s_out = new PipeParser().encode(out);
            
            System.out.println(s_out);
            
          
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

}
