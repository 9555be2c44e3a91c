/*
 * Returns the first component of PV1-2 in the message's first PV1 segment when it is non-empty and
 * logs it; an empty or missing value gives null.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.archive.log.ArchiveLogMessage;

public class GetPV1PatientClass implements HL7CommandInterface
{
	private Message _message = null;
	private ArchiveLogMessage _logMessage = null;	
	
	public GetPV1PatientClass (Message message, ArchiveLogMessage logMessage)
	{
		_message = message;
		_logMessage = logMessage;
	}

	
	public String execute ()
	{
		String clazz = null;

		SegmentFinder finder = new SegmentFinder (_message);
		Segment pv1;
		try
		{
			pv1 = (Segment) finder.findSegment ("PV1", 0);
			if (Terser.get (pv1, 2, 0, 1, 1) != null && Terser.get (pv1, 2, 0, 1, 1).length () > 0)
			{
				clazz = Terser.get (pv1, 2, 0, 1, 1);
				_logMessage.addFine ("Found Patient Class in PV1-2:" + clazz);
			}
			return clazz;
		}
		catch (Exception e)
		{
			// Any exception while finding or reading the segment, including a missing PV1, turns
			// into null instead of an error.
			return null;
		}
	}
}
