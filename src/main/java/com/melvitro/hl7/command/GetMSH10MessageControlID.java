/*
 * Returns the message control ID from the first component of MSH-10, or null when it is missing,
 * empty or cannot be read.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.archive.log.ArchiveLogMessage;

public class GetMSH10MessageControlID implements HL7CommandInterface
{
    private Message _message = null;
    private ArchiveLogMessage _logMessage=null;
    public GetMSH10MessageControlID(Message message, ArchiveLogMessage logMessage)
    {
        _message = message;
        _logMessage=logMessage;
    }
    public String execute() 
    {
		String messageControlID=null;
    	SegmentFinder finder = new SegmentFinder(_message);

   		Segment msh=null;
		try {
			msh = (Segment)finder.findSegment("MSH", 0);
			// Empty strings are treated like a missing value, so callers only ever get null or a
			// non-empty ID.
			if ( Terser.get(msh, 10, 0, 1, 1)!=null && Terser.get(msh, 10, 0, 1, 1).length()>0 ) {
				messageControlID=Terser.get(msh, 10, 0, 1, 1);
				// A null log is tolerated, and the value is still returned.
				if ( _logMessage!=null )
					_logMessage.addFine("Found Message Control ID in MSH-10:"+messageControlID);
			}
	        return messageControlID;
		} 
		catch (Exception e) {
			// Lookup failures are swallowed and reported as null.
			return null;
		}
    }
}
