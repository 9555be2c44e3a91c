/*
 * Reads every repetition of field 8 of the first QPD segment as the assigning domains a query asks
 * for, taken from subcomponents 1 to 3 of component 4. execute returns them as IdentityDomainDto
 * objects. execute2 returns the same values as PatientID objects with no identifier value set. The
 * two differ only in result type and in the log level used per domain. Both log the count and
 * rethrow HL7 errors as ApplicationException.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.hl7.util.PatientID;

import java.util.Vector;

public class GetQPD8DesiredDomains implements HL7CommandInterface
{
	private Message _message = null;
	private ArchiveLogMessage _logMessage = null;
	
	public GetQPD8DesiredDomains (Message message, ArchiveLogMessage logMessage)
	{
		_message = message;
		_logMessage = logMessage;			
	}

	/**
	 * Builds one IdentityDomainDto per QPD-8 repetition, mapping namespace, universal ID and
	 * universal ID type to the Auth fields, and logs each one at finest level via
	 * toStringDto(false, false).
	 */
	public IdentityDomainDto [] execute () throws  ApplicationException
	{
		try
		{
			SegmentFinder finder = new SegmentFinder (_message);
			Segment inboundQPD = (Segment) finder.findSegment ("QPD", 0);

			Vector <IdentityDomainDto> desiredDomainsVector = new Vector <> ();
			
			// An empty QPD-8 skips the loop, so the result is a zero-length array, not null.
			if (inboundQPD.getField (8) != null &&
				inboundQPD.getField (8).length > 0)
			{
				for (int i = 0; i < inboundQPD.getField (8).length; i++)
				{
					IdentityDomainDto desiredDomain = new IdentityDomainDto ();
					desiredDomain.setAuthNamespaceID (Terser.get (inboundQPD, 8, i, 4, 1));
					desiredDomain.setAuthUniversalID (Terser.get (inboundQPD, 8, i, 4, 2));
					desiredDomain.setAuthUniversalIDType (Terser.get (inboundQPD, 8, i, 4, 3));
					desiredDomainsVector.add (desiredDomain);
					_logMessage.addFinest (desiredDomain.toStringDto (false, false));
				}
			}

			IdentityDomainDto [] desiredDomains = new IdentityDomainDto [desiredDomainsVector.size ()];
			desiredDomainsVector.copyInto (desiredDomains);

			_logMessage.addInfo ("Desired Domains Found: " + desiredDomains.length);
			return desiredDomains;
		}
		catch (HL7Exception e)
		{
			// Copying the stack trace makes the ApplicationException report where the HL7Exception
			// arose.
			ApplicationException eb = new ApplicationException (e);
			eb.setStackTrace (e.getStackTrace ());
			throw eb;
		}
	}
	
	/**
	 * Performs the same extraction as execute but into PatientID domain fields, logged at fine
	 * level with toHL7String; for example, two QPD-8 repetitions give two PatientIDs whose ID
	 * stays unset.
	 */
	public PatientID [] execute2 () throws  ApplicationException
	{
		try
		{
			SegmentFinder finder = new SegmentFinder (_message);
			Segment inboundQPD = (Segment) finder.findSegment ("QPD", 0);

			Vector <PatientID> desiredDomainsVector = new Vector <> ();
			
			if (inboundQPD.getField (8) != null &&
				inboundQPD.getField (8).length > 0)
			{
				for (int i = 0; i < inboundQPD.getField (8).length; i++)
				{
					PatientID desiredDomain = new PatientID ();
					desiredDomain.setDomainNamespaceId (Terser.get (inboundQPD, 8, i, 4, 1));
					desiredDomain.setDomainUniversalId (Terser.get (inboundQPD, 8, i, 4, 2));
					desiredDomain.setDomainUniversalIdType (Terser.get (inboundQPD, 8, i, 4, 3));
					desiredDomainsVector.add (desiredDomain);
					_logMessage.addFine (desiredDomain.toHL7String ());
				}
			}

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
