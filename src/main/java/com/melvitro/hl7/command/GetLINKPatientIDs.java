/*
 * Extracts two patient identifiers from a link message into a two-slot array. Each slot is filled
 * by reading a PID segment's PID-3 repetitions and keeping the identifier that comes first once
 * CommonUtils.reorganizeIdentifiers orders them by the device's main identifier type. HL7 parsing
 * errors are rethrown as ApplicationException with the original stack trace.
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

public class GetLINKPatientIDs implements HL7CommandInterface
{
    private Message _message = null;
    private HL7Device _deviceConfig = null;
    private ArchiveLogMessage _logMessage = null;
    public GetLINKPatientIDs(Message message, HL7Device deviceConfig, ArchiveLogMessage logMessage)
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
 	        // The array has a fixed size of two, and slot 0 and slot 1 each take one PID lookup
 	        // below.
 	        PatientID[] to_return=new PatientID[2];
	        
	        Segment pid1=(Segment)finder.findSegment("PID", 0);
	        to_return[0]=retrievePatientID(pid1);
	        
	        Segment pid2=(Segment)finder.findSegment("PID", 0);
	        to_return[1]=retrievePatientID(pid2);
	       
	        return to_return;
 		}
    	catch(HL7Exception e) {
             ApplicationException eb=new ApplicationException(e);
             eb.setStackTrace(e.getStackTrace());
             throw eb;
        }
    }
    
    /**
     * Builds one PatientID per PID-3 repetition from component 1 (the ID), the three subcomponents
     * of component 4 (namespace, universal ID and its type) and component 5 (the ID type). For
     * example, "123^^^HOSP&1.2&ISO^MR" gives ID 123, namespace HOSP, universal ID 1.2, type ISO
     * and ID type MR.
     */
    private PatientID retrievePatientID(Segment pid) throws HL7Exception, ApplicationException
    {
        int nr_ids = pid.getField(3).length;
        PatientID[] patientIds=new PatientID[nr_ids];
        for (int i=0; i<nr_ids; i++)
        {
        	patientIds[i]=new PatientID();
        	patientIds[i].setId(Terser.get(pid, 3, i, 1, 1));
        	patientIds[i].setDomainNamespaceId(Terser.get(pid, 3, i, 4, 1));
        	patientIds[i].setDomainUniversalId(Terser.get(pid, 3, i, 4, 2));
        	patientIds[i].setDomainUniversalIdType(Terser.get(pid, 3, i, 4, 3));
        	patientIds[i].setIdType(Terser.get(pid, 3, i, 5, 1));
        }

        // Only the first repetition is checked for an ID, and an empty one aborts with "null
        // Patient ID".
        if ( patientIds[0]==null || patientIds[0].getId()==null || patientIds[0].getId().length()==0 ){
        	throw new ApplicationException("null Patient ID"); 
        }
        String mainIdType=new GetMainIdentifierType(_deviceConfig,_logMessage).execute();
        // Reordering decides which identifier is returned: the first one after sorting by main
        // type, not necessarily the first one in the message.
        patientIds=CommonUtils.reorganizeIdentifiers(patientIds, mainIdType);

        return patientIds[0];
    }
}
