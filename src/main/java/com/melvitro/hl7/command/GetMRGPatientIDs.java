/*
 * Reads the prior patient identifiers from MRG-1 of a merge message and orders them by the
 * device's main identifier type through CommonUtils.reorganizeIdentifiers. It returns the whole
 * list and logs each identifier at fine level. HL7 parsing errors become an ApplicationException
 * with the original stack trace.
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
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.util.PatientID;

public class GetMRGPatientIDs implements HL7CommandInterface
{
    private Message _message = null;
    private HL7Device _deviceConfig = null;
    private ArchiveLogMessage _logMessage = null;
    public GetMRGPatientIDs(Message message, HL7Device deviceConfig, ArchiveLogMessage logMessage)
    {
        _message = message;
        _deviceConfig = deviceConfig;
        _logMessage = logMessage;
    }
    public PatientID[] execute() throws ApplicationException
    {
    	try
    	{
	        SegmentFinder finder = new SegmentFinder(_message);
	        
	        Segment mrg=(Segment)finder.findSegment("MRG", 0);
	        
	        int nr_ids = mrg.getField(1).length;
	        PatientID[] patientIds=new PatientID[nr_ids];
	        for (int i=0; i<nr_ids; i++)
	        {
	        	patientIds[i]=new PatientID();
	        	patientIds[i].setId(Terser.get(mrg, 1, i, 1, 1));
	        	
	        	// Domain and type components are read only for repetitions with a non-empty ID, so
	        	// an empty repetition stays a PatientID holding just its empty or null ID.
	        	if ( patientIds[i]!=null && patientIds[i].getId()!=null && patientIds[i].getId().length()!=0 ) {
		        	patientIds[i].setDomainNamespaceId(Terser.get(mrg, 1, i, 4, 1));
		        	patientIds[i].setDomainUniversalId(Terser.get(mrg, 1, i, 4, 2));
		        	patientIds[i].setDomainUniversalIdType(Terser.get(mrg, 1, i, 4, 3));
		        	patientIds[i].setIdType(Terser.get(mrg, 1, i, 5, 1));
	        	}
	        }
	
	        // Only the first repetition is checked before reordering, so later empty ones are
	        // still passed on.
	        if ( patientIds[0]==null || patientIds[0].getId()==null || patientIds[0].getId().length()==0 ){
	        	throw new ApplicationException("null Merge ID"); 
	        }
	    	
	        String mainIdType=new GetMainIdentifierType(_deviceConfig,_logMessage).execute();
	        CommonUtils commonUtils=new CommonUtils();
	        // After this call the first entry is the main local identifier, as the log heading
	        // below states.
	        patientIds=CommonUtils.reorganizeIdentifiers(patientIds, mainIdType);
	        // Logging is skipped when no log was given, and the identifiers are still returned.
	        if ( _logMessage!=null )
	        {
		        _logMessage.addFine("MRG Patient Identifiers (first one is the main local ID):");
		        for ( int i=0; i<patientIds.length; i++)
		        	_logMessage.addFine(patientIds[i].toHL7String());
	        }
	        // All repetitions are returned, not only the main one.
	        return patientIds;
 		}
    	catch(HL7Exception e) {
             ApplicationException eb=new ApplicationException(e);
             eb.setStackTrace(e.getStackTrace());
             throw eb;
        }
    }
}
