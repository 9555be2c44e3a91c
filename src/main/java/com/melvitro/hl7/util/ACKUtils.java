/*
 * Maps between HAPI HL7Exception objects and the MSA/ERR segments of an acknowledgement, in both
 * directions. Both public methods act only when MSA-1 is AE or CE, and both choose field positions
 * by the message version: 2.3 and 2.3.1 use MSA-3 and ERR-1 components, while any other version
 * uses ERR-2, ERR-3 and ERR-8. The main method parses two sample ACKs into exceptions, then writes
 * those exceptions back into generated ACKs and prints them.
 */
package com.melvitro.hl7.util;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import java.util.Arrays;

public class ACKUtils {

    /**
     * Fills msa and err from e in place; msa must already carry its MSA-1 code, because that is
     * read first.
     */
    public static void setERRSegment(Segment msa, Segment err, HL7Exception e)
	throws HL7Exception {
	// ERR required if MSA_1_1 is AE or CE (error or conditional acceptance)
	if (!Arrays.asList(new String[]{"AE", "CE"}).contains(Terser.get(msa, 1, 0, 1, 1))) {
    	// For any other code, such as AA, neither segment is changed.
    	return;
	}
	// The version is read from the message that owns msa, so msa and err are assumed to come from
	// the same message.
	if (Arrays.asList(new String[]{"2.3", "2.3.1"}).contains(msa.getMessage().getVersion())) {
    	/* 2.3:
    	   MSA.3: textual description
    	   ERR.1-1: segment name
    	   ERR.1-2: segment repetition
    	   ERR.1-3: field position
    	   ERR.1-4: error code (enumerated)
    	*/
    	Terser.set(msa, 3, 0, 1, 1, truncate(e.getMessage(), 80));
    	// Zero or negative numbers are written as null rather than "0", so those components are
    	// left empty.
    	Terser.set(err, 1, 0, 4, 1, e.getErrorCode() > 0 ? Integer.toString(e.getErrorCode()) : null);
    	Terser.set(err, 1, 0, 1, 1, e.getSegmentName());
    	Terser.set(err, 1, 0, 2, 1, e.getSegmentRepetition() > 0 ? Integer.toString(e.getSegmentRepetition()) : null);
    	Terser.set(err, 1, 0, 3, 1, e.getFieldPosition() > 0 ? Integer.toString(e.getFieldPosition()) : null);
	} else {
    	/* 2.4 and later:
    	   ERR.2-1: segment ID
    	   ERR.2-2: segment sequence
    	   ERR.2-3: field position
    	   ERR.3-1: HL70357 identifier (code)
			 - not used: coded HL70533 (table, identifier, text)
    	   ERR.8.1: diagnostic info (string)
    	*/
    	Terser.set(err, 8, 0, 1, 1, truncate(e.getMessage(), 250));
    	// Same positive-only rule as the 2.3 branch; the text goes to ERR-8 with a 250-character
    	// limit instead of MSA-3 with 80.
    	Terser.set(err, 3, 0, 1, 1, e.getErrorCode() > 0 ? Integer.toString(e.getErrorCode()) : null);
    	Terser.set(err, 2, 0, 1, 1, e.getSegmentName());
    	Terser.set(err, 2, 0, 2, 1, e.getSegmentRepetition() > 0 ? Integer.toString(e.getSegmentRepetition()) : null);
    	Terser.set(err, 2, 0, 3, 1, e.getFieldPosition() > 0 ? Integer.toString(e.getFieldPosition()) : null);
	}
    }

    /**
     * Returns null when MSA-1 is not AE or CE; otherwise it always returns an exception built from
     * whatever fields are present.
     */
    public static HL7Exception parseERRSegment(Segment msa, Segment err)
	throws HL7Exception {
	// ERR required if MSA_1_1 is AE or CE (error or conditional acceptance)
	if (!Arrays.asList(new String[]{"AE", "CE"}).contains(Terser.get(msa, 1, 0, 1, 1))) {
    	return null;
	}
	HL7Exception ret = null;
	if (Arrays.asList(new String[]{"2.3", "2.3.1"}).contains(msa.getMessage().getVersion())) {
    	/* 2.3:
    	   MSA.3: textual description
    	   ERR.1-1: segment name
    	   ERR.1-2: segment repetition
    	   ERR.1-3: field position
    	   ERR.1-4: error code (enumerated)
    	*/
    	int errorCode = 207;
	    String errorMessage = (Terser.get(msa, 3, 0, 1, 1) != null) ? Terser.get(msa, 3, 0, 1, 1) : "";
	    try {
	    	if (Terser.get(err, 1, 0, 4, 1) != null) {
	    		errorCode = Integer.valueOf(Terser.get(err, 1, 0, 4, 1));
	    	}
	    } catch (NumberFormatException e) {
		// A code that is not numeric is kept as a text prefix; for example, code "X1" and text
		// "bad" give the message "X1:bad" with code 207.
		errorMessage = Terser.get(err, 1, 0, 4, 1) + ":" + errorMessage;
	    }
		// The prefix is added before truncation, so it can push the end of the text past the
		// 80-character cut.
		ret = new HL7Exception(truncate(errorMessage, 80), errorCode);
		ret.setSegmentName(Terser.get(err, 1, 0, 1, 1));
		try {
	    	// An empty component gives null, and Integer.parseInt(null) throws
	    	// NumberFormatException, so the setter is simply skipped.
	    	ret.setSegmentRepetition(Integer.parseInt(Terser.get(err, 1, 0, 2, 1)));
		} catch (NumberFormatException e) {
	    }
	    try {
	    	ret.setFieldPosition(Integer.parseInt(Terser.get(err, 1, 0, 3, 1)));
		} catch (NumberFormatException e) {	
	    }
	} else {
    	/* 2.4 and later:
    	   ERR.2-1: segment ID
    	   ERR.2-2: segment sequence
    	   ERR.2-3: field position
    	   ERR.3-1: HL70357 identifier (code)
			 - not used: coded HL70533 (table, identifier, text)
    	   ERR.8.1: diagnostic info (string)
    	*/
    	int errorCode = 207;
	    // ERR-8 takes priority, and MSA-3 is used only when ERR-8 is empty.
	    String errorMessage = Terser.get(err, 8, 0, 1, 1);
	    if (errorMessage == null) {
		errorMessage = (Terser.get(msa, 3, 0, 1, 1) != null) ? Terser.get(msa, 3, 0, 1, 1) : "";
	    }
	    try {
	    	if (Terser.get(err, 3, 0, 1, 1) != null) {
	    		errorCode = Integer.valueOf(Terser.get(err, 3, 0, 1, 1));
	    	}
	    } catch (NumberFormatException e) {
		errorMessage = Terser.get(err, 3, 0, 1, 1) + ":" + errorMessage;
	    }
		// The sample v2.5 ACK gives segment PID, repetition 1, field 3, code 206 and the message
		// "Concurrent Entity Insert".
		ret = new HL7Exception(truncate(errorMessage, 250), errorCode);
		ret.setSegmentName(Terser.get(err, 2, 0, 1, 1));
		try {
	    	ret.setSegmentRepetition(Integer.parseInt(Terser.get(err, 2, 0, 2, 1)));
		} catch (NumberFormatException e) {
	    }
	    try {
	    	ret.setFieldPosition(Integer.parseInt(Terser.get(err, 2, 0, 3, 1)));
		} catch (NumberFormatException e) {	
	    }
	}
	return ret;
    }

    /**
     * Returns s unchanged when it is null or within size; otherwise it keeps the first size
     * characters.
     */
    private static String truncate(String s, int size) {
	String ret = s;
	if (s != null && s.length() > size) {
	    ret = s.substring(0, size);
	}
	return ret;
    }




    /**
     * Round-trip demo that runs against hard-coded sample messages.
     */
    public static void main(String[] args) throws Exception {
    String msgContentv25 = "MSH|^~\\&|NoApp^1.2.40.0.10.1.6.1.0.1.990.2.1.2.1^ISO|^1.2.40.0.10.1.6.1.0.1.990.2.1.1.1^ISO|^1.2.40.0.10.1.6.1.1.1.382.2.1.2.1^ISO|^1.2.40.0.10.1.6.1.1.1.382.2.1.1.1^ISO|20161006155300||ACK^A31^ACK|4355RLCB7MXYMLSQTGW|P^T|2.5||||||UNICODE UTF-8\r" +
            "MSA|AE|4339G5YB7MXYMHBZS4V\r" +
            "ERR||PID^1^3^1^1|206|E||||Concurrent Entity Insert\r";

        Message msg25 = new PipeParser().parse(msgContentv25);

         String msgContentv231 = "MSH|^~\\&|EHR_SAMPLE-APP^EHR_SAMPLE-APP^ISO|Sample-Facility^Sample-Facility^ISO|EHR_SAMPLE-APP^1.2.40.0.10.1.6.1.1.1.382.1.2.1.1^ISO|EHR_SAMPLE-APP^1.2.40.0.10.1.6.1.1.1.382.1.2.1.1^ISO|20161230162518||ACK^A08^ACK|431O9OTB9NB5LUPZT9Q|P^T|2.3.1|||NE|||UNICODE UTF-8\r" +
            "MSA|AE|45VYWBCB9NB7GMF3PRA|NO Source Identifier from Configured Domains Found!\r" +
            "ERR|PID^1^3^204\r";


        Message msg231 = new PipeParser().parse(msgContentv231);
        
        try {
            // Parse HL7Exception from ERR segment
            HL7Exception e25 = ACKUtils.parseERRSegment((Segment) msg25.get("MSA"), (Segment) msg25.get("ERR"));
            // e25 is non-null here because the sample's MSA-1 is AE.
            e25.printStackTrace();
            HL7Exception e231 = ACKUtils.parseERRSegment((Segment) msg231.get("MSA"), (Segment) msg231.get("ERR"));
            // For the 2.3.1 sample, ERR-1 "PID^1^3^204" gives segment PID, repetition 1, field 3
            // and code 204, and the message comes from MSA-3.
            e231.printStackTrace();
            
            // Write HL7Exception to ERR segment in response message
            Message ack231 = msg231.generateACK();
            // MSA-1 is set to AE before the call; if it were left at another value, setERRSegment
            // would return without writing ERR.
            Terser.set((Segment) ack231.get("MSA"), 1, 0, 1, 1, "AE");
            ACKUtils.setERRSegment((Segment) ack231.get("MSA"), (Segment) ack231.get("ERR"), e231);
        System.out.println(new PipeParser().encode(ack231));


            Message ack25 = msg25.generateACK();
            Terser.set((Segment) ack25.get("MSA"), 1, 0, 1, 1, "AE");
            // The v2.5 ACK takes the ERR-2/ERR-3/ERR-8 branch, so its output layout differs from
            // the 2.3.1 ACK printed above.
            ACKUtils.setERRSegment((Segment) ack25.get("MSA"), (Segment) ack25.get("ERR"), e25);
        System.out.println(new PipeParser().encode(ack25));
            
        } catch (Exception e) {
            // Any failure in parsing, ACK generation or encoding ends up here and is only printed.
            System.out.println(e.getMessage());
            e.printStackTrace();
        }

    }
}
