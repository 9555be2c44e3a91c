/*
 * Writes one patient identifier and its assigning authority into the first repetition of field 3
 * of the message's first QPD segment, then returns true. Any HL7Exception is rethrown as
 * ApplicationException with the original stack trace.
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

public class SetQPDPatientID  implements HL7CommandInterface
{
	private Message _message = null;
	private HL7Device _deviceConfig = null;
	private ArchiveLogMessage _logMessage = null;
	private PatientID _id = null;

    public SetQPDPatientID(Message message, PatientID id, HL7Device deviceConfig, ArchiveLogMessage logMessage)
    {
        this._message = message;
        this._deviceConfig = deviceConfig;
        this._logMessage = logMessage;
        this._id = id;
    }

	@Override
	public Boolean execute() throws ApplicationException
	{
        try
        {
			SegmentFinder finder = new SegmentFinder( this._message );

			 Segment msh = finder.findSegment( "QPD", 0 );

			 // Repetition 0, component 1 takes the identifier value, and any further repetitions
			 // of QPD-3 are left as they are.
			 Terser.set( msh, 3, 0, 1, 1, _id.getId() );

	         // Subcomponents 1 to 3 of component 4 take the namespace id, the universal id and its
	         // type.
	         Terser.set( msh, 3, 0, 4, 1, _id.getDomainNamespaceId() );

	         Terser.set( msh, 3, 0, 4, 2, _id.getDomainUniversalId() );

	         Terser.set( msh, 3, 0, 4, 3, _id.getDomainUniversalIdType() );

			return true;
		}
		catch (HL7Exception e)
		{
			ApplicationException eb = new ApplicationException(e);
			eb.setStackTrace(e.getStackTrace());
			// The caller gets ApplicationException only, never the HL7Exception itself.
			throw eb;
		}
	}
}
