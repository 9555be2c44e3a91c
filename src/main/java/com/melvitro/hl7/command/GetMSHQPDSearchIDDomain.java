/*
 * Works out the identifier domain a query searches in. Candidates are gathered first from MSH-5
 * and then from the PID-3 domain components inside the QPD search fields, which are read through
 * GetQPDDemographicFields as a PID segment. A universal ID is preferred over a namespace ID, and
 * errors in either stage are ignored, leaving whatever the earlier stage found.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.archive.log.ArchiveLogMessage;

public class GetMSHQPDSearchIDDomain implements HL7CommandInterface
{
    private Message _message = null;
    private ArchiveLogMessage _logMessage=null;
    public GetMSHQPDSearchIDDomain(Message message, ArchiveLogMessage logMessage)
    {
        _message = message;
        _logMessage=logMessage;
    }
    public String execute()
    {
		String searchIDDomainNamespaceId=null;
		String searchIDDomainUniversalId=null;

    	SegmentFinder finder = new SegmentFinder(_message);
        
   		Segment msh;
		try {
			msh = (Segment)finder.findSegment("MSH", 0);
			// MSH-5 component 1 is taken as the namespace candidate and component 2 as the
			// universal ID candidate.
			if ( Terser.get(msh, 5, 0, 1, 1)!=null && Terser.get(msh, 5, 0, 1, 1).length()>0 ) {
				searchIDDomainNamespaceId=Terser.get(msh, 5, 0, 1, 1);
				_logMessage.addFine("Found Search ID Domain in MSH-5-1:"+searchIDDomainNamespaceId);
			}

			if ( Terser.get(msh, 5, 0, 2, 1)!=null && Terser.get(msh, 5, 0, 2, 1).length()>0 ) {
				searchIDDomainUniversalId=Terser.get(msh, 5, 0, 2, 1);
				_logMessage.addFine("Found Search ID Domain in MSH-5-2:"+searchIDDomainUniversalId);
			}
		} 
		catch (HL7Exception e) {

		}
		
		// values from the QPD search fields take precedence over MSH-5
		try{
        	Message searchFields = new GetQPDDemographicFields(this._message, this._logMessage).execute();
        	Segment searchPID=(Segment)searchFields.get("PID");
			// A value replaces an earlier one only when it is non-empty, so a search field without
			// PID-3-4 keeps the MSH-5 candidates.
			if ( Terser.get(searchPID, 3, 0, 4, 1)!=null && Terser.get(searchPID, 3, 0, 4, 1).length()>0 ) {
				searchIDDomainNamespaceId=Terser.get(searchPID, 3, 0, 4, 1);
				_logMessage.addFine("Found Search ID Domain in search field PID-3-4-1 (found in QPD-3):"+searchIDDomainNamespaceId);
			}

			if (  Terser.get(searchPID, 3, 0, 4, 2)!=null && Terser.get(searchPID, 3, 0, 4, 2).length()>0 ) {
				searchIDDomainUniversalId=Terser.get(searchPID, 3, 0, 4, 2);
				_logMessage.addFine("Found Search ID Domain in search field PID-3-4-2 (found in QPD-3):"+searchIDDomainUniversalId);
			}
		
		}
        catch(Exception e) {
        }

        // For example, MSH-5 "A^B" with a search namespace "C" and no search universal ID leaves
        // namespace C and universal ID B, so B is returned.
        if ( searchIDDomainUniversalId!=null && searchIDDomainUniversalId.length()>0 )
        	return searchIDDomainUniversalId;
        else if (searchIDDomainNamespaceId!=null && searchIDDomainNamespaceId.length()>0)
        	return searchIDDomainNamespaceId;
        else
            return null;

    }

}
