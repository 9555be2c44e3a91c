/*
 * Reads every repetition of field 4 of the first QPD segment into a PatientID. Each PatientID
 * carries only the assigning domain, taken from subcomponents 1 to 3 of component 4; the
 * identifier value itself is not set. Each domain is logged at fine level and the count at info
 * level. HL7 errors are rethrown as ApplicationException.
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

import java.util.Vector;

public class GetQPD4DesiredDomains implements HL7CommandInterface
{
	private Message _message = null;
	private HL7Device _deviceConfig = null;
	private ArchiveLogMessage _logMessage = null;
	
	public GetQPD4DesiredDomains (Message message, HL7Device deviceConfig, ArchiveLogMessage logMessage)
	{
		_message = message;
		_deviceConfig = deviceConfig;
		_logMessage = logMessage;			
	}

	public PatientID [] execute () throws  ApplicationException
	{
		try
		{
			SegmentFinder finder = new SegmentFinder (_message);
			Segment inboundQPD = (Segment) finder.findSegment ("QPD", 0);

			Vector <PatientID> desiredDomainsVector = new Vector <> ();
			
			// With no repetitions the loop is skipped, and an empty array is returned and logged
			// as "Desired Domains Found: 0".
			if (inboundQPD.getField (4) != null &&
				inboundQPD.getField (4).length > 0)
			{
				for (int i = 0; i < inboundQPD.getField (4).length; i++)
				{
					PatientID desiredDomain = new PatientID ();
					desiredDomain.setDomainNamespaceId (Terser.get (inboundQPD, 4, i, 4, 1));
					desiredDomain.setDomainUniversalId (Terser.get (inboundQPD, 4, i, 4, 2));
					desiredDomain.setDomainUniversalIdType (Terser.get (inboundQPD, 4, i, 4, 3));
					desiredDomainsVector.add (desiredDomain);
					_logMessage.addFine (desiredDomain.toHL7String ());
				}
			}

			// The Vector is copied into an array sized to its element count; for example, three
			// QPD-4 repetitions give a three-element array in message order.
			PatientID [] desiredDomains = new PatientID [desiredDomainsVector.size ()];
			desiredDomainsVector.copyInto (desiredDomains);

			_logMessage.addInfo ("Desired Domains Found: " + desiredDomains.length);
			return desiredDomains;
		}
		catch (HL7Exception e)
		{
			ApplicationException eb = new ApplicationException (e);
			eb.setStackTrace (e.getStackTrace ());
			throw eb;
		}
	}
}
