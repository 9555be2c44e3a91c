/*
 * Returns the first repetition of MSH-5 (Receiving Application), re-encoded as HL7 text for
 * display or printing, or "Unknown" if anything fails.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.EncodingCharacters;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.SegmentFinder;

import com.melvitro.archive.log.ArchiveLogMessage;

public class GetMSHReceivingApplicationForPrinting implements HL7CommandInterface
{
    private Message _message = null;
    private ArchiveLogMessage _logMessage=null;
    public GetMSHReceivingApplicationForPrinting(Message message, ArchiveLogMessage logMessage)
    {
        _message = message;
        _logMessage=logMessage;
    }
    public String execute() 
    {
	    try {
	    	SegmentFinder finder = new SegmentFinder(_message);
	    	Segment msh=(Segment)finder.findSegment("MSH", 0);
	    	// The field is encoded with '|' as the field separator, so a value with several
	    	// components comes back as one delimited string.
	    	EncodingCharacters default_encoding_chars=new EncodingCharacters('|', null);
	    	
	  		// Extract data from the MSH-5 (Receiving Application)
	    	String sending_facility=PipeParser.encode(msh.getField(5)[0], default_encoding_chars);
	  		
	  		return sending_facility; 
        } 
		catch (Throwable e) {
	    	// Throwable is caught rather than only Exception, so even errors fall back to
	    	// "Unknown", and the warning is logged only when a log exists.
	    	if (_logMessage!=null) _logMessage.addWarn("Receiving Application (MSH-5) Facility Unknown",e);
		return "Unknown";
        } 
    }
}
