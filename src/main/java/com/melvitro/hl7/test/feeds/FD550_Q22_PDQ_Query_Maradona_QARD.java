/*
 * Builds an HL7 v2.5 QBP^Q22 patient demographics query and prints it in pipe-delimited form.
 * getMessage loads the QBP_Qnn message class by name, then fills MSH, QPD and RCP fields through a
 * Terser path for each one. main calls getMessage, encodes the result with PipeParser and writes
 * it to standard output.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.MessageIDGenerator;
import ca.uhn.hl7v2.util.Terser;

public class FD550_Q22_PDQ_Query_Maradona_QARD {

    public static Message getMessage() throws Exception {
        //Create message object
        String qbpClassName = DefaultModelClassFactory.getVersionPackageName( "2.5" ) + "message.QBP_Qnn";
        Message toSend;
        try {
            // The class name is the v2.5 model package plus "message.QBP_Qnn", so a missing or
            // unloadable class surfaces here rather than at compile time.
            Class rspClass = Class.forName( qbpClassName );
            toSend = (Message)rspClass.newInstance();
        } catch (Exception e) { // ClassNotFoundException, IllegalAccessException, InstantiationException
            HL7Exception eb = new HL7Exception( "Can't instantiate QBP of class " + qbpClassName + ": " + e.getClass().getName(), e );
            // Copying the cause's stack trace makes the HL7Exception point at the reflective
            // failure instead of this catch block.
            eb.setStackTrace( e.getStackTrace() );
            throw eb;
        }

        //Add variables to message object
        Terser terserOUT = new Terser(toSend);

        //MSH segment
        terserOUT.set("/MSH-1", "|");
        terserOUT.set("/MSH-2", "^~\\&");
        terserOUT.set("/MSH-3-1", null);
        terserOUT.set("/MSH-3-2", "1.2.40.0.10.1.6.1.1.1.377.2.1.2.1");
        terserOUT.set("/MSH-3-3", "ISO");
        terserOUT.set("/MSH-4-1", null);
        terserOUT.set("/MSH-4-2", "1.2.40.0.10.1.6.1.1.1.377.2.1.2.1");
        terserOUT.set("/MSH-4-3", "ISO");
        terserOUT.set("/MSH-5-1", null);
        terserOUT.set("/MSH-5-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.2.1");
        terserOUT.set("/MSH-5-3", "ISO");
        terserOUT.set("/MSH-6-1", null);
        terserOUT.set("/MSH-6-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.1.1");
        terserOUT.set("/MSH-6-3", "ISO");
        terserOUT.set("/MSH-7", "20070301120346");
        terserOUT.set("/MSH-9-1", "QBP");
        terserOUT.set("/MSH-9-2", "Q22");
        // A fresh ID is drawn on every call, so two messages from getMessage differ in MSH-10.
        terserOUT.set("/MSH-10", MessageIDGenerator.getInstance().getNewID());
        terserOUT.set("/MSH-11", "T");
        terserOUT.set("/MSH-12-1", "2.5");
        terserOUT.set("/MSH-12-2-1", "AT");
        terserOUT.set("/MSH-17", "AT");
        terserOUT.set("/MSH-18", "UNICODE UTF-8");

        //QPD Segment
        terserOUT.set("/QPD-1-1", "QRY_PDQ_1001");
        terserOUT.set("/QPD-1-2", "Query By Name");
        terserOUT.set("/QPD-1-3", "IHEDEMO");
        terserOUT.set("/QPD-2", "SAMPLE-0.0"); //_QPD_2_
        // Each QPD-3 repetition pairs a field reference in component 1 with its match value in
        // component 2; index (0) queries family name and (1) given name.
        terserOUT.set("/QPD-3(0)-1", "@PID.5.1");
        terserOUT.set("/QPD-3(0)-2", "Maradona");
        terserOUT.set("/QPD-3(1)-1", "@PID.5.2");
        terserOUT.set("/QPD-3(1)-2", "Diego");
        terserOUT.set("/QPD-5", "QARD");

        //RCP Segment
        terserOUT.set("/RCP-1", "I");

        //Return message
        return toSend;

    }

    public static void main(String[] args) {
        try {
            //Create message
            Message out = getMessage();

            //Print message
            PipeParser pipeparser = new PipeParser();
            // Encoding relies on the field separator and encoding characters set in MSH-1 and
            // MSH-2.
            String s_out = pipeparser.encode(out);
            System.out.println (s_out);
        }
        catch (Exception e){
            // Failures are only printed, so main returns normally even when the message could not
            // be built.
            e.printStackTrace();
        }
    }
}
