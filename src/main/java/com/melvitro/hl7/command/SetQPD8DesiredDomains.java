/*
 * Writes the assigning authority of each given patient identifier into field 8 of the message's
 * first QPD segment, one repetition per array entry, and returns true. Any HL7Exception from the
 * lookup or a write is rethrown as ApplicationException.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.util.PatientID;

public class SetQPD8DesiredDomains  implements HL7CommandInterface
{
	private Message _message = null;
	private HL7Device _deviceConfig = null;
	private ArchiveLogMessage _logMessage = null;
	private PatientID[] _ids = null;

    public SetQPD8DesiredDomains(Message message, PatientID[] ids, HL7Device deviceConfig, ArchiveLogMessage logMessage)
    {
        this._message = message;
        this._deviceConfig = deviceConfig;
        this._logMessage = logMessage;
        this._ids = ids;
    }

	@Override
	public Boolean execute() throws ApplicationException
	{
        try
        {
			SegmentFinder finder = new SegmentFinder( this._message );

			// Index 0 selects the first QPD segment, so the variable holds a QPD segment.
			Segment msh = finder.findSegment( "QPD", 0 );

			// Array index i becomes repetition i, so two ids fill repetitions 0 and 1. An empty
			// array writes nothing but still returns true.
			for (int i = 0; i < _ids.length; i++)
			{
				// Subcomponents 1, 2 and 3 of component 4 take the namespace id, the universal id
				// and the universal id type.
				Terser.set( msh, 8, i, 4, 1, _ids[i].getDomainNamespaceId() );

				Terser.set( msh, 8, i, 4, 2, _ids[i].getDomainUniversalId() );

				Terser.set( msh, 8, i, 4, 3, _ids[i].getDomainUniversalIdType() );
			}

			return true;
		}
		catch (HL7Exception e)
		{
			ApplicationException eb = new ApplicationException(e);
			// Copying the stack trace makes the wrapper point to where the HL7 error arose.
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
	}
}
