/*
 * Reads the user ID from the first component of EVN-5, returning null when the EVN segment or the
 * value is missing, empty or unreadable.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.archive.log.ArchiveLogMessage;

public class GetEVN5UserID implements HL7CommandInterface
{
    private Message _message = null;
    private ArchiveLogMessage _logMessage=null;
    public GetEVN5UserID(Message message, ArchiveLogMessage logMessage)
    {
        _message = message;
        _logMessage=logMessage;
    }
    public String execute() 
    {
		String userid=null;
    	SegmentFinder finder = new SegmentFinder(_message);

   		Segment evn;
		try {
			evn = (Segment)finder.findSegment("EVN", 0);
			// Terser indices are field 5, first repetition, component 1, subcomponent 1, and an
			// empty string counts as absent.
			if ( Terser.get(evn, 5, 0, 1, 1)!=null && Terser.get(evn, 5, 0, 1, 1).length()>0 ) {
				userid=Terser.get(evn, 5, 0, 1, 1);
				_logMessage.addFine("Found User ID in EVN-5:"+userid);
			}
	        return userid;
		} 
		catch (Exception e) {
			// Any failure, such as a message without an EVN segment, yields null rather than an
			// error.
			return null;
		}
    }
}
