package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.hl7v3.mapping.v2v3.pix.RecordRevisedMapper;
import com.spirit.hl7v3.util.MarshallerProvider;
import com.spirit.hl7v3.ws.common.PRPAIN201302UV02;

/**
 * Test feed that builds one HL7 v2.5 ADT^A31 update for PATIENT-AA and prints it as v2 text and as
 * v3 XML from the record-revised mapper. Compared with the FD001 feed for this patient, only the
 * event code, the street line and PID-33 differ.
 */
public class FD003_A31_Patient_AA_K377 {

    /**
     * Builds a new message on each call, so the result may be changed freely.
     */
    public static Message getMessage() throws Exception {

        // A31 events also use the ADT_A05 structure, so the class is the same as in the A28 feeds
        // and must agree with MSH-9-3.
        String qbpClassName = DefaultModelClassFactory.getVersionPackageName("2.5")
        + (("message") + ".") + "ADT_A05";
        Message toSend = null;
        try {
            Class rspClass = Class.forName(qbpClassName);
            toSend = (Message) rspClass.newInstance();
        } catch (Exception e) {
            // Reflection failures surface as HL7Exception, with the original kept as the cause.
            HL7Exception eb = new HL7Exception("Can't instantiate QBP of class "
                    + qbpClassName + ": "
                    + e.getClass().getName(), e);
            // The original failure's stack replaces the one from this rethrow site.
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }

        // Terser paths: "/SEG-field(rep)-component-subcomponent"; repetitions from 0, fields and
        // components from 1.
        Terser terserOUT = new Terser(toSend);

        /** **********************************************************************
        * Set MSH segment fields
        ************************************************************************/
        terserOUT.set("/MSH-1", "|"); // Field separator
        // After Java unescaping this is four delimiter characters; PipeParser encodes with them.
        terserOUT.set("/MSH-2", "^~\\&"); // Encoding Characters

        // Empty namespace id; the ISO universal id alone names the application.
        terserOUT.set("/MSH-3-1", null); // Namespace Id of Sending Application
        terserOUT.set("/MSH-3-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.2.1"); // Universal Id of Sending Application
        terserOUT.set("/MSH-3-3", "ISO"); // Universal Id Type of Sending Application

        terserOUT.set("/MSH-4-1", null); // Namespace Id of Sending Facility
        terserOUT.set("/MSH-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.1.1"); // Universal Id of Sending Facility
        terserOUT.set("/MSH-4-3", "ISO"); // Universal Id Type of Sending Facility

        terserOUT.set("/MSH-5-1", null); // Namespace Id of Receiving Application
        terserOUT.set("/MSH-5-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.2.1"); // Universal Id of Receiving Application
        terserOUT.set("/MSH-5-3", "ISO"); // Universal Id Type of Receiving Applicationn

        terserOUT.set("/MSH-6-1", null); // Namespace Id of Receiving Facility
        terserOUT.set("/MSH-6-2", "1.2.40.0.10.1.6.1.0.1.000.2.1.1.1"); // Universal Id of Receiving Facility
        terserOUT.set("/MSH-6-3", "ISO"); // Universal Id Type of Receiving Facility

        // A 14-digit YYYYMMDDHHMMSS timestamp, equal to EVN-2; change both together.
        terserOUT.set("/MSH-7", "20070301115246");
        terserOUT.set("/MSH-9-1", "ADT");
        // Update event for an existing record; the structure in MSH-9-3 stays ADT_A05.
        terserOUT.set("/MSH-9-2", "A31");
        terserOUT.set("/MSH-9-3", "ADT_A05");
        terserOUT.set("/MSH-10", "23662885"); // Message control id
        // T is the training processing id (HL7 table 0103).
        terserOUT.set("/MSH-11", "T");
        terserOUT.set("/MSH-12-1", "2.5"); // Version of message definition

        terserOUT.set("/MSH-12-2-1", "AT"); // Code Namespace for HL7 table version

        terserOUT.set("/MSH-17", "AT"); // Country Code of HL7 message
        terserOUT.set("/MSH-18", "UNICODE UTF-8"); // Character set of HL7 message


        /** **********************************************************************
        * Set EVN segment fields
        ************************************************************************/
        terserOUT.set("/EVN-1", "A28");
        terserOUT.set("/EVN-2", "20070301115246");
        terserOUT.set("/EVN-5-1", "KRONBERG");
        terserOUT.set("/EVN-5-2", "KRONBERG");
        terserOUT.set("/EVN-5-3", "Lukas");
        
        terserOUT.set("/EVN-5-9-2", "1.2.40.0.10.1.6.1.1.1.377.1.1"); // Universal Id of Jurisdiction
        terserOUT.set("/EVN-5-9-3", "ISO"); // Universal Id Type of Jurisdiction
        terserOUT.set("/EVN-5-13", "EI"); // unique identifier type

        /** **********************************************************************
        * Set PID segment fields
        ************************************************************************/
        
        terserOUT.set("/PID-3(0)-1", "PATIENT-AA"); // ID number of first patient ID
        // Check digit and scheme M11 go with the ID number in component 1.
        terserOUT.set("/PID-3(0)-2", "1"); // Check digit of ID type in field
        terserOUT.set("/PID-3(0)-3", "M11"); // Check digit scheme
        
        terserOUT.set("/PID-3(0)-4-1", null); // Namespace Id of Assigning Authority of ID number (first repetition)
        terserOUT.set("/PID-3(0)-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1.3.1"); // Universal Id of Assigning Authority of ID number (first repetition)
        terserOUT.set("/PID-3(0)-4-3", "ISO"); // Universal Id Type of Assigning Authority of ID number
        
        terserOUT.set("/PID-3(0)-5", "PI"); // Identifier type of ID number from table HL7-0203

        // Second identifier, type SS, under a different authority than the local PI number.
        terserOUT.set("/PID-3(1)-1", "2347230286"); // ID number of first patient ID second repetition
        
        terserOUT.set("/PID-3(1)-4-1", null); // Namespace Id of Assigning Authority of ID number second repetition
        terserOUT.set("/PID-3(1)-4-2", "1.2.40.0.10.1.4.1.1"); // Universal Id of Assigning Authority of ID number second repetition
        terserOUT.set("/PID-3(1)-4-3", "ISO"); // Universal Id Type of Assigning Authority of ID number second repetition 

        terserOUT.set("/PID-3(1)-5", "SS"); // Identifier type of ID number from table HL7-0203 second repetition

        // Third repetition: authority and type HC, with no ID number.
        terserOUT.set("/PID-3(2)-1", null);

        terserOUT.set("/PID-3(2)-4-1", null); // Namespace Id of Assigning Authority of ID number third repetition
        terserOUT.set("/PID-3(2)-4-2", "1.2.40.0.10.1.4.1.22"); // Universal Id of Assigning Authority of ID number third repetition
        terserOUT.set("/PID-3(2)-4-3", "ISO"); // Universal Id Type of Assigning Authority of ID number third repetition

        terserOUT.set("/PID-3(2)-5", "HC"); // Identifier type of ID number from table HL7-0203 third repetition



        // Name repetition 0
        terserOUT.set("/PID-5(0)-1", "Patient AA"); // last name
        terserOUT.set("/PID-5(0)-2", "Hans"); // first name
        // L is the legal name type (HL7 table 0200); repetition 1 uses B.
        terserOUT.set("/PID-5(0)-7", "L"); 

        // Name repetition 1
        terserOUT.set("/PID-5(1)-1", "Patient AA"); // last name
        terserOUT.set("/PID-5(1)-2", "Hans"); // first name
        terserOUT.set("/PID-5(1)-7", "B"); 

        terserOUT.set("/PID-7", "19860223"); // Date of Birth
        terserOUT.set("/PID-8", "M");


        // Street line differs from the FD001 feed; the rest of the address matches.
        terserOUT.set("/PID-11-1", "Biebergasse 1");
        terserOUT.set("/PID-11-3", "Wien");
        terserOUT.set("/PID-11-5", "1010");
        terserOUT.set("/PID-11-6", "AT");
        terserOUT.set("/PID-11-7", "H");
        
        terserOUT.set("/PID-16-1", "5");  // status code
        terserOUT.set("/PID-16-2", "gesch.");
        // Marital status against HL7 table 0002; code, text and table id go together.
        terserOUT.set("/PID-16-3", "HL70002");
        
        terserOUT.set("/PID-26-1", "AT");
        terserOUT.set("/PID-26-3", "HL70171");
        
        
        // Last-update date, YYYYMMDD.
        terserOUT.set("/PID-33", "20010103");
        
        
        /** **********************************************************************
         * Set Patient Visit segment fields
         ************************************************************************/
        terserOUT.set("/PV1-2", "N");
        
        // Location, doctor and visit identifiers carry only their assigning authority.
        terserOUT.set("/PV1-3-11-2", "1.2.40.0.10.1.6.1.1.1.377.1.1"); // Universal Id of Point of Care
        terserOUT.set("/PV1-3-11-3", "ISO"); // Universal Id Type of Point of Care
        
        terserOUT.set("/PV1-6-11-2", "1.2.40.0.10.1.6.1.1.1.377.1.1"); // Universal Id of Prior Patient Location
        terserOUT.set("/PV1-6-11-3", "ISO"); // Universal Id Type of Prior Patient Location
        
        terserOUT.set("/PV1-17-9-2", "1.2.40.0.10.1.6.1.1.1.377.1.1"); // Universal Id of Admitting Doctor
        terserOUT.set("/PV1-17-9-3", "ISO"); // Universal Id Type of Admitting Doctor
        
        terserOUT.set("/PV1-17-10", "L");

        terserOUT.set("/PV1-19-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1"); // Universal Id of Visit Number
        terserOUT.set("/PV1-19-4-3", "ISO"); // Universal Id Type of Visit Number
        terserOUT.set("/PV1-19-5", "VN");  // Identifier type Visit Number

        
        
        terserOUT.set("/PV1-50-4-2", "1.2.40.0.10.1.6.1.1.1.377.1.1"); // Universal Id of Alternate Visit ID
        terserOUT.set("/PV1-50-4-3", "ISO"); // Universal Id Type of Alternate Visit ID
        terserOUT.set("/PV1-50-5", "MR");  // Identifier type Alternate Visit ID
        
        terserOUT.set("/PV1-51", "V");
        
        return toSend;
    }

    public static void main(String[] args) {
        
        try {
            Message out = getMessage();
            
            String s_out = new PipeParser().encode(out);
            
            System.out.println(s_out);

            System.out.println();
            // Cast expects PRPAIN201302UV02 from the record-revised mapper. Any other type fails
            // with ClassCastException, printed below.
            PRPAIN201302UV02 v3msg = (PRPAIN201302UV02) new RecordRevisedMapper().map_v2v3(out);
            MarshallerProvider.getPixManagerMarshaller().marshal(v3msg, System.out);
            
        } catch(Exception ex) {
            // Failures are printed only; main exits normally either way.
            ex.printStackTrace();
        }
    }

}
