/*
 * Collects patient identifiers as PatientID objects from the repetitions of PV1-19 in the first
 * PV1 segment, or from PID-3 when PV1-19 is empty and the JP extension is enabled. At least one
 * valid identifier is required. GetMainIdentifierType then supplies the type used to reorder the
 * array. The result is logged when a log is present and returned. HL7 parsing errors reach the
 * caller as ApplicationException.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.generalpurpose.utils.cfg.SSysCfgImpl;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.util.PatientID;

public class GetPV1IDs implements HL7CommandInterface
{
	private Message _message = null;
	private HL7Device _deviceConfig = null;
	private ArchiveLogMessage _logMessage = null;
	
	public GetPV1IDs (Message message, HL7Device deviceConfig, ArchiveLogMessage logMessage)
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
			Segment pv1 = (Segment) finder.findSegment ("PV1", 0);

			// The number of PV1-19 repetitions sizes the array; zero leaves it empty unless the
			// PID fallback below fills it.
			int nr_ids = pv1.getField (19).length;
		    PatientID[] patientIds = new PatientID[nr_ids];
		    
		    // With zero ids and the extension off, the else branch runs an empty loop, and the
		    // empty array then fails the validity check.
		    if (nr_ids == 0 & SSysCfgImpl.instance ().isJPExtensionEnabled ())
		    {
		    	//JP extension: try to get PatientID from PID, if no exists in PV1
				Segment pid = (Segment) _message.get ("PID");
		    	
				nr_ids = pid.getField (3).length;
			    patientIds = new PatientID[nr_ids];

			    for (int i = 0; i < nr_ids; i++)
			    {
			    	patientIds [i] = new PatientID();
		        	// Terser.get takes segment, field, repetition, component and subcomponent:
		        	// component 1 is the ID, subcomponents 1 to 3 of component 4 are the assigning
		        	// domain, and component 5 is the type.
		        	patientIds [i].setId (Terser.get (pid, 3, i, 1, 1));
		        	patientIds [i].setDomainNamespaceId (Terser.get (pid, 3, i, 4, 1));
		        	patientIds [i].setDomainUniversalId (Terser.get (pid, 3, i, 4, 2));
		        	patientIds [i].setDomainUniversalIdType (Terser.get (pid, 3, i, 4, 3));
		        	patientIds [i].setIdType (Terser.get (pid, 3, i, 5, 1));
			    }
		    }
		    else
		    {	    
			    for (int i = 0; i < nr_ids; i++)
			    {
			    	patientIds [i] = new PatientID();
		        	patientIds [i].setId (Terser.get (pv1, 19, i, 1, 1));
		        	patientIds [i].setDomainNamespaceId (Terser.get (pv1, 19, i, 4, 1));
		        	patientIds [i].setDomainUniversalId (Terser.get (pv1, 19, i, 4, 2));
		        	patientIds [i].setDomainUniversalIdType (Terser.get (pv1, 19, i, 4, 3));
		        	patientIds [i].setIdType (Terser.get (pv1, 19, i, 5, 1));
			    }
		    }
		    
		    // An empty array also fails this check, so a message with no identifiers throws
		    // instead of returning an empty result.
		    boolean at_least_one_valid = false;
		    for (int i = 0; i < patientIds.length; i++)
		    {
		    	if (patientIds [i].isValid ())
		    	{
		    		at_least_one_valid = true;
		    		break;
		    	}
		    }
		    if (!at_least_one_valid)
		    	throw new ApplicationException ("no valid Patient ID found");
			

			//bring the "preferable" identifier to the first place
			String mainIdType = new GetMainIdentifierType (_deviceConfig, _logMessage).execute ();
		    patientIds = CommonUtils.reorganizeIdentifiers (patientIds, mainIdType);

			if (_logMessage != null) 
			{
				_logMessage.addFine ("PID Patient Identifiers:");
				for (int i = 0; i < patientIds.length; i++)
					_logMessage.addFine (patientIds [i].toHL7String ());
			}
			return patientIds;
		}
		catch (HL7Exception e)
		{
			// The stack trace is copied so that the wrapper reports where the HL7Exception arose.
			ApplicationException eb = new ApplicationException (e);
			eb.setStackTrace (e.getStackTrace ());
			throw eb;
		}
	}
}
