/*
 * Builds one fixed HL7 v2.5 ADT message with trigger A31 on the ADT_A05 structure, filling the
 * MSH, EVN and PID segments by Terser path, and main encodes it to pipe-delimited text and prints
 * it. getMessage creates an empty message object by reflection, wraps it in a Terser and writes
 * literal values into it; only the control ID varies from run to run.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.MessageIDGenerator;
import ca.uhn.hl7v2.util.Terser;

public class FD085_A31_Patient_Bill_Gates_K382 {
	
	
	public static Message getMessage() throws Exception {
		
		// The 2.5 version package plus "message.ADT_A05" gives the fully qualified name of the
		// structure class, so the type is picked by string at run time and a typo shows up only as
		// the HL7Exception below.
		String qbpClassName = DefaultModelClassFactory.getVersionPackageName("2.5") + "message.ADT_A05";
		Message toSend  = null; 
		try {
    		Class rspClass = Class.forName(qbpClassName);
            toSend = (Message) rspClass.newInstance();
        } catch (Exception e) {
        	// Any reflective failure, including a failed cast, is rethrown as HL7Exception with
        	// the original as cause and its stack trace copied over.
        	HL7Exception eb = new HL7Exception(
                    "Can't instantiate QBP of class " + qbpClassName + ": " + e.getClass().getName(),
                    e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
		
    	Terser terserOUT = new Terser(toSend);

		
		// MSH-1 and MSH-2 hold the field separator and the encoding characters (component,
		// repetition, escape and subcomponent, with the backslash doubled for Java); PipeParser
		// reads its delimiters from these two fields when encoding.
		terserOUT.set(
				"/MSH-1",
				"|"   );
		terserOUT.set(
				"/MSH-2",
				"^~\\&"    );
		// MSH-3 to MSH-6 are hierarchic designators: namespace left null, universal ID in
		// component 2 and its type ISO in component 3.
		terserOUT.set(
				"/MSH-3-1",
				null       );
		terserOUT.set(
				"/MSH-3-2",
				"1.2.40.0.10.1.6.1.1.1.382.1.1.2.1"   );
		terserOUT.set(
				"/MSH-3-3",
				"ISO"      );
		terserOUT.set(
				"/MSH-4-1",
				null       );
		terserOUT.set(
				"/MSH-4-2",
				"1.2.40.0.10.1.6.1.1.1.382.1.1.1.1"   );
		terserOUT.set(
				"/MSH-4-3",
				"ISO"      );
		terserOUT.set(
				"/MSH-5-1",
				null       );
		terserOUT.set(
				"/MSH-5-2",
				"1.2.40.0.10.1.6.1.0.1.000.2.1.2.1"   );
		terserOUT.set(
				"/MSH-5-3",
				"ISO"      );
		terserOUT.set(
				"/MSH-6-1",
				null       );
		terserOUT.set(
				"/MSH-6-2",
				"1.2.40.0.10.1.6.1.0.1.000.2.1.1.1"   );
		terserOUT.set(
				"/MSH-6-3",
				"ISO"      );
		terserOUT.set(
				"/MSH-7",
				"20070301115246");
		// A31 travels on the ADT_A05 structure, the class instantiated above.
		terserOUT.set(
				"/MSH-9-1",
				"ADT"      );
		terserOUT.set(
				"/MSH-9-2",
				"A31"      );
		terserOUT.set(
				"/MSH-9-3",
				"ADT_A05"      );
		// A fresh control ID is drawn on each call, so two runs print different MSH-10 values.
		terserOUT.set(
				"/MSH-10",
				MessageIDGenerator.getInstance().getNewID()     );
		terserOUT.set(
				"/MSH-11",
				"T"        );
		terserOUT.set(
				"/MSH-12-1",
				"2.5"    );
		terserOUT.set(
				"/MSH-12-2-1",
				"AT"  );
		terserOUT.set(
				"/MSH-17",
				"AT"       );
		terserOUT.set(
				"/MSH-18",
				"UNICODE UTF-8");
		terserOUT.set(
				"/EVN-1",
				"A28"      );
		terserOUT.set(
				"/EVN-2",
				"20070301115246");
		// EVN-5 is the operator: ID, family and given name, assigning authority in component 9
		// split into subcomponents, and identifier type in component 13.
		terserOUT.set(
				"/EVN-5-1",
				"TESTER"    );
		terserOUT.set(
				"/EVN-5-2",
				"TESTER"    );
		terserOUT.set(
				"/EVN-5-3",
				"Alex"    );
		terserOUT.set(
				"/EVN-5-9-2",
				"1.2.40.0.10.1.6.1.1.1.382.1.1"    );
		terserOUT.set(
				"/EVN-5-9-3",
				"ISO"    );
		terserOUT.set(
				"/EVN-5-13",
				"EI"       );
		// Repetition (0) is the identifier with check digit under scheme M11 and type PI; using
		// index (1) makes Terser add a second repetition.
		terserOUT.set(
				"/PID-3(0)-1",
				"PATIENT-BillGates-B");
		terserOUT.set(
				"/PID-3(0)-2",
				"1"       );
		terserOUT.set(
				"/PID-3(0)-3",
				"M11"      );
		terserOUT.set(
				"/PID-3(0)-4-1",
				null      );
		terserOUT.set(
				"/PID-3(0)-4-2",
				"1.2.40.0.10.1.6.1.1.1.382.1.1.3.1"   );
		terserOUT.set(
				"/PID-3(0)-4-3",
				"ISO"     );
		terserOUT.set(
				"/PID-3(0)-5",
				"PI"      );
		terserOUT.set(
				"/PID-3(1)-1",
				"BillGates1"  );
		terserOUT.set(
				"/PID-3(1)-4-1",
				null           );
		terserOUT.set(
				"/PID-3(1)-4-2",
				"1.2.40.0.10.1.4.1.1"    );
		terserOUT.set(
				"/PID-3(1)-4-3",
				"ISO"          );
		terserOUT.set(
				"/PID-3(1)-5",
				"SS"           );
		terserOUT.set(
				"/PID-5(0)-1",
				"FakeFakeGates");
		terserOUT.set(
				"/PID-5(0)-2",
				"FakeFakeBill"      );
		terserOUT.set(
				"/PID-5(0)-7",
				"L"     );
		terserOUT.set(
				"/PID-7",
				"19551029");
		terserOUT.set(
				"/PID-8",
				"M"   );
		terserOUT.set(
				"/PID-11-1",
				"1 Ms St");
		terserOUT.set(
				"/PID-11-3",
				"Redmond"          );
		terserOUT.set(
				"/PID-11-5",
				"01100"        );
		terserOUT.set(
				"/PID-11-6",
				"US"     );
		terserOUT.set(
				"/PID-33",
				"20010106");


		return toSend;
	}
	
	 
    /**
     * Any exception from building or encoding is only printed as a stack trace, so nothing reaches
     * standard output on failure.
     */
    public static void main(String[] args) {

        Message out;
        
        try {
			out = getMessage();
	        String s_out = new PipeParser().encode(out);
	        System.out.println(s_out);
		        
        } catch (Exception e) {
            e.printStackTrace();
        }

	}
	
}
