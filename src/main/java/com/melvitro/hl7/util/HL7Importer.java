package com.melvitro.hl7.util;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

import com.spirit.hl7v2.protocol.TmedLLPReader;

import java.io.File;
import java.io.FileInputStream;

/**
* quick and dirty test of ctrl char problem with the tmed LLP reader..
*
* TmedLLPReader() reads incoming data as string, looks for 2 ctrl chars and pics these string..
*/


public class HL7Importer {

	public  static void main(String[] args) {
		try {
			File f = new File("/home/user1/tmp/A31-14-08.dat");

			TmedLLPReader reader = new TmedLLPReader(new FileInputStream(f));

			String s = reader.read();

			System.out.println(s);
			System.out.println();

			System.out.println( "0:"+ s.charAt(0));
			System.out.println( "1:"+ s.charAt(1));
			System.out.println( "2:"+ s.charAt(2));
			System.out.println( "3:"+ s.charAt(3));

			System.out.println( "0:"+ s.getBytes()[0]);
			System.out.println( "1:"+ s.getBytes()[1]);
			System.out.println( "2:"+ s.getBytes()[2]);
			System.out.println( "3:"+ s.getBytes()[3]);
			System.out.println( "4:"+ s.getBytes()[4]);
			System.out.println( "M0:"+ "M".getBytes()[0]);

			System.out.println( "S0:"+ "S".getBytes()[0]);

			System.out.println("\u000B"+ "[0]:"+ new String(new char[] {'\u000B'} ).getBytes()[0]);

			Message x = new PipeParser().parse(s.trim());

			System.out.println(x);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
