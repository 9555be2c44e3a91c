/*
 * Returns the security value from the first component of MSH-8, or null when it is absent, empty
 * or the lookup throws.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.archive.log.ArchiveLogMessage;

public class GetMSH8Security implements HL7CommandInterface
{
    private Message _message = null;
    private ArchiveLogMessage _logMessage=null;
    public GetMSH8Security(Message message, ArchiveLogMessage logMessage)
    {
        _message = message;
        _logMessage=logMessage;
    }
    public String execute() 
    {
		String security=null;
    	SegmentFinder finder = new SegmentFinder(_message);
    	
   		Segment msh;
		try {
			msh = (Segment)finder.findSegment("MSH", 0);
			// Terser reads field 8, first repetition, component 1, subcomponent 1, and an empty
			// string counts as absent.
			if ( Terser.get(msh, 8, 0, 1, 1)!=null && Terser.get(msh, 8, 0, 1, 1).length()>0 ) {
				security=Terser.get(msh, 8, 0, 1, 1);
				_logMessage.addFine("Found Security Code in MSH-8:"+security);
			}
	        return security;
		} 
		catch (Exception e) {
			// Any exception ends in null, so a missing MSH segment is not reported to the caller.
			return null;
		}
    }
}
