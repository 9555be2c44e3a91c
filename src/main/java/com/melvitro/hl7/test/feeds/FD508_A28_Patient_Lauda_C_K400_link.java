/*
 * Produces a fixed HL7 v2.5 ADT^A28 test message and prints its pipe-delimited encoding. It
 * follows the same flow as the K382 builder: reflection creates an empty ADT_A05, a Terser fills
 * MSH, EVN and PID with literals, and main encodes the message with PipeParser. Only values
 * differ. For example, MSH-3-2 and MSH-4-2 carry the same OID here, PID-3(0)-2 is 8, and PID-33
 * differs.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

public class FD508_A28_Patient_Lauda_C_K400_link {

    /**
     * Because all field values are constants, repeated calls give equal messages with the same
     * MSH-10 control ID.
     */
    public static Message getMessage() throws Exception {

        //Create message object
        String qbpClassName = DefaultModelClassFactory.getVersionPackageName( "2.5" ) + "message.ADT_A05";
        Message toSend;
        try {
            Class rspClass = Class.forName( qbpClassName );
            toSend = (Message)rspClass.newInstance();
        } catch (Exception e) { // ClassNotFoundException, IllegalAccessException, InstantiationException
            HL7Exception eb = new HL7Exception( "Can't instantiate QBP of class " + qbpClassName + ": " + e.getClass().getName(), e );
            // Gives the wrapper the original exception's stack trace, so it shows where the
            // reflective creation failed.
            eb.setStackTrace( e.getStackTrace() );
            throw eb;
        }

        //Add variables to message object
        Terser terserOUT = new Terser(toSend);

        //MSH segment
        terserOUT.set("/MSH-1", "|");
        // The Java string "^~\\&" yields the four encoding characters, and PipeParser.encode in
        // main reads the delimiters from MSH-1 and MSH-2.
        terserOUT.set("/MSH-2", "^~\\&");
        terserOUT.set("/MSH-3-1", null);
        terserOUT.set("/MSH-3-2", "1.2.40.0.10.1.6.1.1.1.400.2.1.2.1");
        terserOUT.set("/MSH-3-3", "ISO");
        terserOUT.set("/MSH-4-1", null);
        terserOUT.set("/MSH-4-2", "1.2.40.0.10.1.6.1.1.1.400.2.1.2.1");
        terserOUT.set("/MSH-4-3", "ISO");
        terserOUT.set("/MSH-5-1", null);
        terserOUT.set("/MSH-5-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.2.1");
        terserOUT.set("/MSH-5-3", "ISO");
        terserOUT.set("/MSH-6-1", null);
        terserOUT.set("/MSH-6-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.1.1");
        terserOUT.set("/MSH-6-3", "ISO");
        // Uses the YYYYMMDDHHMMSS timestamp form, and EVN-2 repeats the same value.
        terserOUT.set("/MSH-7", "20070301120346"); //_MSH_7_
        terserOUT.set("/MSH-9-1", "ADT");
        terserOUT.set("/MSH-9-2", "A28"); //_MSH.9.2_
        // Declares the ADT_A05 structure, which matches the class instantiated above, since A28
        // uses that structure in v2.5.
        terserOUT.set("/MSH-9-3", "ADT_A05");
        terserOUT.set("/MSH-10", "23662907"); //_MSH_10_
        terserOUT.set("/MSH-11", "T");
        terserOUT.set("/MSH-12-1", "2.5");
        terserOUT.set("/MSH-12-2-1", "AT");
        terserOUT.set("/MSH-17", "AT");
        terserOUT.set("/MSH-18", "UNICODE UTF-8");

        //EVN Segment
        terserOUT.set("/EVN-1", "A28"); //_MSH.9.2_
        terserOUT.set("/EVN-2", "20070301120346"); //_MSH_7_
        terserOUT.set("/EVN-5-1", "HUBER");
        terserOUT.set("/EVN-5-2", "HUBER");
        terserOUT.set("/EVN-5-3", "Anton");
        terserOUT.set("/EVN-5-9-2", "1.2.40.0.10.1.6.1.1.1.400.1.1"); //_Affinity_Domain_Acr_
        terserOUT.set("/EVN-5-9-3", "ISO"); //_OID_Qualifier_
        terserOUT.set("/EVN-5-13", "EI");

        //PID Segment
        terserOUT.set("/PID-3(0)-1", "PATIENT-Lauda-C"); //_PID_3_1_Last_First_Name_
        terserOUT.set("/PID-3(0)-2", "8"); //_PID_3_2_Patient_ID_
        terserOUT.set("/PID-3(0)-3", "M11"); //_PID_3_3_CTR_ID_
        terserOUT.set("/PID-3(0)-4-1", null);
        terserOUT.set("/PID-3(0)-4-2", "1.2.40.0.10.1.6.1.1.1.400.2.1.3.1"); //_PID_3_4_2_
        terserOUT.set("/PID-3(0)-4-3", "ISO");
        terserOUT.set("/PID-3(0)-5", "PI"); //_PID_3_5_Ident_Type_
        terserOUT.set("/PID-3(1)-1", "0LAUDA01");
        terserOUT.set("/PID-3(1)-4-1", null);
        terserOUT.set("/PID-3(1)-4-2", "1.2.40.0.10.1.4.1.1");
        terserOUT.set("/PID-3(1)-4-3", "ISO");
        terserOUT.set("/PID-3(1)-5", "SS"); //_PID_3_5_Ident_Type_
        terserOUT.set("/PID-5(0)-1", "Lauda");
        terserOUT.set("/PID-5(0)-2", "Niko");
        terserOUT.set("/PID-5(0)-7", "L"); //_PID_5_7_Name_Type_
        terserOUT.set("/PID-5(1)-1", "Lauda");
        // The second PID-5 repetition repeats the name, changing only the name type code in
        // component 7 from L to B.
        terserOUT.set("/PID-5(1)-2", "Niko");
        terserOUT.set("/PID-5(1)-7", "B"); //_PID_5_7_Name_Type_
        terserOUT.set("/PID-7", "19550721");
        terserOUT.set("/PID-8", "M");
        // PID-11
        terserOUT.set("/PID-11-1", "Hauptstrasse 1");
        terserOUT.set("/PID-11-3", "St.P\u00f6lten");
        terserOUT.set("/PID-11-4", "N\u00d6");
        terserOUT.set("/PID-11-5", "A-2301");
        terserOUT.set("/PID-11-6", "AT");
        // PID-16 is a coded value: the code in component 1, its text in 2 and the coding table
        // name in 3.
        terserOUT.set("/PID-16-1", "5");
        terserOUT.set("/PID-16-2", "gesch.");
        terserOUT.set("/PID-16-3", "HL70002");
        terserOUT.set("/PID-17", "Sport");
        terserOUT.set("/PID-26-1", "AT");
        terserOUT.set("/PID-26-3", "HL70171");
        terserOUT.set("/PID-33", "20010108");

        //Return message
        return toSend;

    }

    /**
     * Errors are only printed with their stack trace and are not rethrown.
     */
    public static void main(String[] args) {
        try {
            //Create message
            Message out = getMessage();

            //Print message
            PipeParser pipeparser = new PipeParser();
            String s_out = pipeparser.encode(out);
            System.out.println (s_out);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
