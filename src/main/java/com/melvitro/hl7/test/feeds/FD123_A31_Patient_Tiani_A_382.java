/*
 * Builds one fixed HL7 v2.5 ADT message with trigger A31 and prints it in pipe-delimited form.
 * getMessage loads the ADT_A05 structure class by name from the v2.5 model package, then fills
 * MSH, EVN, PID and PV1 fields one Terser path at a time. main encodes the result with PipeParser
 * and writes it to standard output.
 */
package com.melvitro.hl7.test.feeds;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

public class FD123_A31_Patient_Tiani_A_382 {

	public static Message getMessage() throws Exception {
		// A31 has no structure of its own and uses ADT_A05, which MSH-9-3 also names below.
		String qbpClassName = DefaultModelClassFactory.getVersionPackageName("2.5") + "message.ADT_A05";

		Message toSend;
		try {
			Class<?> rspClass = Class.forName(qbpClassName);
			toSend = (Message) rspClass.newInstance();
		} catch (Exception e) {
			// Any reflection failure becomes an HL7Exception that keeps the original stack trace,
			// so the trace points at the failed lookup.
			HL7Exception eb = new HL7Exception("Can't instantiate QBP of class " + qbpClassName + ": " + e.getClass().getName(), e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}

		Terser terserOUT = new Terser(toSend);

		// The PipeParser relies on these separator and encoding characters when it encodes the
		// message in main.
		terserOUT.set("/MSH-1", "|");
		terserOUT.set("/MSH-2", "^~\\&");
		terserOUT.set("/MSH-3-1", null);
		terserOUT.set("/MSH-3-2", "HealthEHRApp");
		terserOUT.set("/MSH-3-3", null);
		terserOUT.set("/MSH-4-1", null);
		terserOUT.set("/MSH-4-2", "1.2.40.0.10.1.6.1.1.1.382.3.1.1.1");
		terserOUT.set("/MSH-4-3", null);
		terserOUT.set("/MSH-5-1", "EHR_ACME-HEALTH");
		terserOUT.set("/MSH-5-2", null);
		terserOUT.set("/MSH-5-3", null);
		terserOUT.set("/MSH-6-1", "ACME-HEALTH");
		terserOUT.set("/MSH-6-2", null);
		terserOUT.set("/MSH-6-3", null);
		terserOUT.set("/MSH-7", "20080402112057");
		terserOUT.set("/MSH-9-1", "ADT");
		terserOUT.set("/MSH-9-2", "A31");
		terserOUT.set("/MSH-9-3", "ADT_A05");
		terserOUT.set("/MSH-10", "849719");
		terserOUT.set("/MSH-11", "P");
		terserOUT.set("/MSH-12-1", "2.5");

		terserOUT.set("/EVN-1", "A28");
		terserOUT.set("/EVN-2", "20080402112057");
		terserOUT.set("/EVN-5-1", "admin");

		// Repetitions (0) and (1) hold two patient identifiers, each with an assigning authority
		// in component 4 and an identifier type code in component 5.
		terserOUT.set("/PID-3(0)-1", "006.12071279808322");
		terserOUT.set("/PID-3(0)-2", null);
		terserOUT.set("/PID-3(0)-3", null);
		terserOUT.set("/PID-3(0)-4-1", "382.2.1.3.1");
		terserOUT.set("/PID-3(0)-4-2", "1.2.40.0.10.1.6.1.1.1.382.2.1.3.1");
		terserOUT.set("/PID-3(0)-4-3", "ISO");
		terserOUT.set("/PID-3(0)-5", "PI");
		terserOUT.set("/PID-3(1)-1", "4455270350");
		terserOUT.set("/PID-3(1)-4-1", "SVNR");
		terserOUT.set("/PID-3(1)-4-2", "1.2.40.0.10.1.4.1.1");
		terserOUT.set("/PID-3(1)-4-3", "ISO");
		terserOUT.set("/PID-3(1)-5", "SS");
		terserOUT.set("/PID-5(0)-1", "Acme");
		terserOUT.set("/PID-5(0)-2", "Health");
		terserOUT.set("/PID-5(0)-7", "L");
		terserOUT.set("/PID-7", "19500327");
		terserOUT.set("/PID-8", "M");
		terserOUT.set("/PID-11-3", "Wien");
		terserOUT.set("/PID-11-5", "1010");
		terserOUT.set("/PID-11-6", "AT");
		terserOUT.set("/PID-11-7", "H");
		terserOUT.set("/PID-33", "20080403");

		terserOUT.set("/PV1-2", "N");

		return toSend;
	}

	public static void main(String[] args) {
		try {
			Message out = getMessage();
			String s_out = new PipeParser().encode(out);
			System.out.println(s_out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
