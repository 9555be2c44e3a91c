/*
 * Decides whether a patient identity domain matches any PIX identity source configured on the HL7
 * device. Each source's matching value is parsed as an HL7 identifier and compared through
 * CommonUtils.sameDomain.
 */
package com.melvitro.hl7.command;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.PixMatching;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.util.PatientID;

public class CheckIfDomainIsKnown implements HL7CommandInterface
{
	private PatientID _domain=null;
	private ArchiveLogMessage _logMessage=null;
	private HL7Device _deviceConfig=null;

	public CheckIfDomainIsKnown(PatientID domain, ArchiveLogMessage logMessage, HL7Device deviceConfig)
	{
		_domain=domain;
		_logMessage=logMessage;
		_deviceConfig=deviceConfig;
	}
	public Boolean execute()
	{
		// Stays false when the device lists no sources, so an empty configuration reports every
		// domain as unknown.
		boolean found=false;
		PixMatching[] sources=_deviceConfig.getPixExtension().getPixIdentitySources();
		for ( int i=0; i<sources.length; i++)
		{
			String configureddomainString=_deviceConfig.getPixExtension().getPixIdentitySources()[i].getPixMatchingValue();
			PatientID configureddomain=new PatientID();
			configureddomain.fromHL7String(configureddomainString);
			// The loop stops at the first match, so later sources are not parsed.
			if (CommonUtils.sameDomain(configureddomain, _domain)){
				found=true;
				break;
			}
		}
		return found;
	}
}
