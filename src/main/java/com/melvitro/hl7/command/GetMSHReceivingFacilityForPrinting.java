/*
 * Returns field 6 of the message's first MSH segment, first repetition, encoded as HL7 pipe text
 * for printing, or "Unknown" when reading or encoding fails.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.EncodingCharacters;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.SegmentFinder;

import com.melvitro.archive.log.ArchiveLogMessage;

public class GetMSHReceivingFacilityForPrinting implements HL7CommandInterface
{
	private Message _message = null;
	private ArchiveLogMessage _logMessage = null;	
	
	public GetMSHReceivingFacilityForPrinting (Message message, ArchiveLogMessage logMessage)
	{
		_message = message;
		_logMessage = logMessage;
	}

	public String execute ()
	{
		try
		{
			SegmentFinder finder = new SegmentFinder (_message);
			Segment msh = (Segment) finder.findSegment ("MSH", 0);
			EncodingCharacters default_encoding_chars = new EncodingCharacters ('|', null);
			String sending_facility = PipeParser.encode (msh.getField (6) [0], default_encoding_chars);
			return sending_facility;
		}
		catch (Throwable e)
		{
			// Any Throwable lands here, for example when no MSH segment can be found; the warning
			// is written only when a log was supplied.
			if (_logMessage != null)
				_logMessage.addWarn ("Receiving Facility (MSH-6) Facility Unknown", e);
			return "Unknown";
		}		
	}
}
