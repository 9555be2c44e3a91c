/*
 * Renders the first QPD segment of the message as pipe-delimited text.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.EncodingCharacters;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.SegmentFinder;

/**
 * Encodes the QPD segment of the message as a printable string.
 */

public class GetQPDForPrinting implements HL7CommandInterface
{
	private Message   _message = null;
	
	public GetQPDForPrinting(Message message)
	{
		_message = message;
	}
 
	public String execute() 
	{
		try
		{
			SegmentFinder finder = new SegmentFinder(_message);
			Segment qpd   = finder.findSegment("QPD", 0);
		  // Only the field separator is given; the null string leaves the other encoding
		  // characters at HAPI's defaults.
		  EncodingCharacters default_encoding_chars = new EncodingCharacters('|',null);
			String dem_fields = PipeParser.encode(qpd,default_encoding_chars);
			return dem_fields;
		}
		catch(HL7Exception e)
		{
			// Any HL7Exception is swallowed, and the text "Unknown" is returned in place of the
			// segment.
			return "Unknown";
		}
	}
}
