/*
 * Reads the first repetition of QPD-3 in the message's first QPD segment into a PatientID. It
 * fails with ApplicationException when the identifier is absent, and rethrows HL7 errors as
 * ApplicationException with their stack trace.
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

/**
 * Reads the patient identifier from the QPD segment of the message.
 */

public class GetQPDPatientID implements HL7CommandInterface
{
	private Message      _message       = null;
	private HL7Device    _deviceConfig  = null;
	private ArchiveLogMessage  _logMessage    = null;
	
	public GetQPDPatientID(Message message, HL7Device deviceConfig, ArchiveLogMessage logMessage)
	{
		_message = message;
		_deviceConfig = deviceConfig;
		_logMessage = logMessage;
	}
	
	public PatientID execute() throws ApplicationException
	{
		try
		{
			SegmentFinder finder = new SegmentFinder(_message);
			Segment qpd   = finder.findSegment("QPD", 0);
			PatientID patientId = new PatientID();
			patientId.setId(Terser.get(qpd,3,0,1,1));
			// Checked before the other components are read, so a null or empty identifier stops
			// the command whatever the domain parts hold.
			if (patientId.getId()==null || patientId.getId().length()==0)
			  throw new ApplicationException("null Patient ID");
			// Component 4 is read as three subcomponents (namespace, universal ID and universal ID
			// type), and component 5 as the identifier type.
			patientId.setDomainNamespaceId(Terser.get(qpd,3,0,4,1));
			patientId.setDomainUniversalId(Terser.get(qpd,3,0,4,2));
			patientId.setDomainUniversalIdType(Terser.get(qpd,3,0,4,3));			 
			patientId.setIdType(Terser.get(qpd,3,0,5,1));
			_logMessage.addFine("QPD Patient Identifier:" + patientId.toHL7String());
			return patientId;
		}
		catch(HL7Exception e)
		{
		  ApplicationException eb = new ApplicationException(e);
		  eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
	}
}
