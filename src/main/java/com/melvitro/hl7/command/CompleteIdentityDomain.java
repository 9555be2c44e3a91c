/*
 * Fills in a partly known identity domain. It looks first among the device's configured PIX
 * identity sources and, if none matches, in the stored identity domains through
 * RetrieveIdentityDomain. The result is a full PatientID domain, or null when neither place knows
 * the domain.
 */
package com.melvitro.hl7.command;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.PixMatching;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.command.datamodel.RetrieveIdentityDomain;
import com.melvitro.hl7.util.PatientID;

public class CompleteIdentityDomain implements HL7CommandInterface
{
	private PatientID _incompletedomain=null;
	private ArchiveLogMessage _logMessage=null;
	private HL7Device _deviceConfig=null;

	public CompleteIdentityDomain(PatientID incompletedomain, ArchiveLogMessage logMessage, HL7Device deviceConfig)
	{
		_incompletedomain=incompletedomain;
		_logMessage=logMessage;
		_deviceConfig=deviceConfig;
	}
	public PatientID execute()
	{
		PatientID completedomain=null;
		boolean found=false;
		try{
			PixMatching[] sources=_deviceConfig.getPixExtension().getPixIdentitySources();
			// There is no break, so when several configured sources match, the last one in the
			// array wins.
			for ( int i=0; i<sources.length; i++)
			{
				String configureddomainString=_deviceConfig.getPixExtension().getPixIdentitySources()[i].getPixMatchingValue();
				PatientID configureddomain=new PatientID();
				configureddomain.fromHL7String(configureddomainString);
				// match either by universal id and its type, or by namespace id
				if ( (configureddomain.getDomainUniversalId()!=null && configureddomain.getDomainUniversalId().equals(_incompletedomain.getDomainUniversalId())	&&
						configureddomain.getDomainUniversalIdType()!=null && configureddomain.getDomainUniversalIdType().equals(_incompletedomain.getDomainUniversalIdType()) )	||
						(configureddomain.getDomainNamespaceId()!=null && configureddomain.getDomainNamespaceId().equals(_incompletedomain.getDomainNamespaceId()) )	){
					completedomain=configureddomain;
					found=true;
				}
			}
			if (!found){
				// Only reached when no configured source matched, and the datamodel lookup is
				// keyed by the incomplete domain itself.
				IdentityDomainDto[] completeDomains=new RetrieveIdentityDomain(_incompletedomain, _logMessage).execute();
				if ( completeDomains!=null && completeDomains.length>0 ) {
					// Only the first returned domain is used, even if the lookup yields several.
					completedomain=CommonUtils.mapIdentityDomainDto2PatientID(completeDomains[0]);
					found=true;
				}
			}
			if (!found)
			{
				return null;
			}
			return completedomain;
		}
		catch(Exception e)
		{
			// Any exception from parsing, lookup or mapping becomes a logged warning and a null
			// result, so callers cannot tell a failure from an unknown domain.
			_logMessage.addWarn("[PIX] CompleteIdentityDomain: Error ", e);
			return null;
		}

	}

}
