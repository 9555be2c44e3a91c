/*
 * Builds a fixed HL7 v2.5 ADT^A31 test message and prints it pipe-encoded. Its field values match
 * FD058_A31_102260607_K377 except for the identifier value in PID-3 repetition 1. getMessage
 * creates an ADT_A05 instance by reflection, then sets every field through one Terser and returns
 * it. main encodes the result with PipeParser and prints it. MSH-10 is the only value generated at
 * run time.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.MessageIDGenerator;
import ca.uhn.hl7v2.util.Terser;

public class FD059_A31_102260607_K377 {
	
	public static Message getMessage() throws Exception	{
		
		// This resolves the 2.5 model class for the ADT_A05 structure, which carries the A31
		// trigger set in MSH-9.
		String qn = DefaultModelClassFactory.getVersionPackageName("2.5") + "message.ADT_A05";
		
		Message toSend = null;
		try {
			Class rspClass = Class.forName(qn);
			// Instantiation relies on a public no-argument constructor, and any failure is routed
			// to the catch.
			toSend = (Message) rspClass.newInstance();			
		}
		catch (Exception e ) {
			HL7Exception eb = new HL7Exception("Can't instantiate QBP of class " + qn + ": " + e.getClass().getName(), e );
			// Setting the cause's stack trace on the wrapper keeps the original failure location
			// visible.
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}		

		// Each set below addresses one leaf of toSend by segment, field, optional repetition,
		// component and subcomponent.
		Terser terserOUT = new Terser(toSend);

		terserOUT.set("/MSH-1", "|");
		// MSH-1 and MSH-2 give PipeParser its delimiters for encoding. The escaped literal becomes
		// four characters.
		terserOUT.set("/MSH-2", "^~\\&");
		terserOUT.set("/MSH-3-1",null);
		terserOUT.set("/MSH-3-2","1.2.40.0.10.1.6.1.1.1.377.1.1.3.1");
		terserOUT.set("/MSH-3-3","ISO");
		terserOUT.set("/MSH-4-1",null);
		terserOUT.set("/MSH-4-2","1.2.40.0.10.1.6.1.1.1.377.1.1.3.1");
		terserOUT.set("/MSH-4-3","ISO");
		terserOUT.set("/MSH-5-1",null);
		terserOUT.set("/MSH-5-2","1.2.40.0.10.1.6.1.0.1.000.2.1.2.1");
		terserOUT.set("/MSH-5-3","ISO");
		terserOUT.set("/MSH-6-1",null);
		terserOUT.set("/MSH-6-2","1.2.40.0.10.1.6.1.0.1.000.2.1.1.1");
		terserOUT.set("/MSH-6-3","ISO");
		terserOUT.set("/MSH-7","20070626152026");
		terserOUT.set("/MSH-9-1","ADT");
		// The trigger here is A31, and MSH-9-3 names the structure that was instantiated.
		terserOUT.set("/MSH-9-2","A31");
		terserOUT.set("/MSH-9-3","ADT_A05");
		// A fresh control id comes from the shared generator on every call.
		terserOUT.set("/MSH-10", MessageIDGenerator.getInstance().getNewID());
		terserOUT.set("/MSH-11","T");
		terserOUT.set("/MSH-12-1","2.5");
		terserOUT.set("/MSH-12-2-1","AT");
		terserOUT.set("/MSH-17","AT");
		terserOUT.set("/MSH-18","UNICODE UTF-8");
		
		// evn
		terserOUT.set("/EVN-1","A28");
		terserOUT.set("/EVN-2","20070626152026");
		terserOUT.set("/EVN-5-1","TESTOP");
		terserOUT.set("/EVN-5-2","TESTOP");
		terserOUT.set("/EVN-5-3","Max");

		// evn-9
		terserOUT.set("/EVN-5-9-2","1.2.40.0.10.1.6.1.1.1.377.1.1");
		terserOUT.set("/EVN-5-9-3","ISO");

		// evn-13
		terserOUT.set("/EVN-5-13","EI");

		
		// pid-3 - start reps
		terserOUT.set("/PID-3(0)-1","102260607");
		// Repetition 0 sets all five listed components, including an OID-qualified assigning
		// authority and type PI.
		terserOUT.set("/PID-3(0)-2","1");
		terserOUT.set("/PID-3(0)-3","M11");
		terserOUT.set("/PID-3(0)-4-1",null);
		terserOUT.set("/PID-3(0)-4-2","1.2.40.0.10.1.6.1.1.1.377.1.1.3.1");
		terserOUT.set("/PID-3(0)-4-3","ISO");
		terserOUT.set("/PID-3(0)-5","PI");

		// pid-3 - rep 02 (sv)
		terserOUT.set("/PID-3(1)-1","3778270363");
		// This repetition's value is the one field that differs from FD058_A31_102260607_K377. The
		// remaining components name its authority and type SS.
		terserOUT.set("/PID-3(1)-4-1",null);
		terserOUT.set("/PID-3(1)-4-2","1.2.40.0.10.1.4.1.1");
		terserOUT.set("/PID-3(1)-4-3","ISO");
		terserOUT.set("/PID-3(1)-5","SS");


		// pid-3 - rep 03 (kv/hc)
		terserOUT.set("/PID-3(2)-1",null);
		// The third repetition has no id value, only an authority OID and type HC.
		terserOUT.set("/PID-3(2)-4-1",null);
		terserOUT.set("/PID-3(2)-4-2","1.2.40.0.10.1.4.1.22");
		terserOUT.set("/PID-3(2)-4-3","ISO");
		terserOUT.set("/PID-3(2)-5","HC");
		// pid-3 - end reps

		// pid-5 names
		terserOUT.set("/PID-5(0)-1","EgHöllwerth");
		terserOUT.set("/PID-5(0)-2","Urs");
		terserOUT.set("/PID-5(0)-6","Dkfm. Dr");
		terserOUT.set("/PID-5(0)-7","L");
		
		terserOUT.set("/PID-5(1)-1","EgHöllwerth");
		// The second name repetition repeats repetition 0 except for name type B.
		terserOUT.set("/PID-5(1)-2","Urs");
		terserOUT.set("/PID-5(1)-6","Dkfm. Dr");
		terserOUT.set("/PID-5(1)-7","B");


		// pid-7 bday
		terserOUT.set("/PID-7","19630328");

		// pid-8 sex
		terserOUT.set("/PID-8","M");

		// pid-11 - address(es)
		terserOUT.set("/PID-11-1", "Räumerweg 4");
		terserOUT.set("/PID-11-3", "Wien");
		terserOUT.set("/PID-11-5", "1010");
		terserOUT.set("/PID-11-6", "AT");
		terserOUT.set("/PID-11-7", "H");

		// pid-16 marital status
		terserOUT.set("/PID-16-1", "2");
		terserOUT.set("/PID-16-2", "ledig");
		terserOUT.set("/PID-16-3", "HL70002");

		// pid-23 birthplace
		terserOUT.set("/PID-23", "Graz");

		// pid-26 citizenship
		terserOUT.set("/PID-26-1", "AT");
		terserOUT.set("/PID-26-3", "HL70171");

		// pid-33 deathdate
		terserOUT.set("/PID-33", "20010102");


		// pv1-2 patientclass
		terserOUT.set("/PV1-2", "N");

		// pv1-3-r11-C2-comp-2
		terserOUT.set("/PV1-3-11-2","1.2.40.0.10.1.6.1.1.1.377.1.1");
		// Subcomponents 2 and 3 of PV1-3 component 11 hold the OID and ISO, the same pattern
		// reused for PV1-6, PV1-17, PV1-19 and PV1-50.
		terserOUT.set("/PV1-3-11-3","ISO");

		// pv1-6-r11-C2-comp-2
		terserOUT.set("/PV1-6-11-2","1.2.40.0.10.1.6.1.1.1.377.1.1");
		terserOUT.set("/PV1-6-11-3","ISO");

		// PV1-17-r9-2
		terserOUT.set("/PV1-17-9-2","1.2.40.0.10.1.6.1.1.1.377.1.1");
		terserOUT.set("/PV1-17-9-3","ISO");
		terserOUT.set("/PV1-17-10", "L");

		// PV1-19-r4-C2-comp-2
		terserOUT.set("/PV1-19-4-2","1.2.40.0.10.1.6.1.1.1.377.1.1");
		terserOUT.set("/PV1-19-4-3","ISO");
		terserOUT.set("/PV1-19-5", "VN");

		// PV1-50-r4-C2-comp-2
		terserOUT.set("/PV1-50-4-2","1.2.40.0.10.1.6.1.1.1.377.1.1");
		terserOUT.set("/PV1-50-4-3","ISO");
		terserOUT.set("/PV1-50-5","MR");

		// PV1-51
		terserOUT.set("/PV1-51", "V");

		// The message is returned unencoded, so the caller chooses the parser.
		return toSend;
		
	}

	public static void main(String[] args)	{
		try
		{
			Message out = FD059_A31_102260607_K377.getMessage();

			String s_out = new PipeParser().encode(out);
			// The printed text separates segments with carriage returns.
			System.out.println(s_out);
		}
		catch (Exception e)
		{
			// Failures are printed only, and the exception does not propagate out of main.
			e.printStackTrace();
		}
	}

}
