/*
 * Picks the identifier type value that counts as the main one: the first PIX participant ID domain
 * type configured on the device is looked up as a field of IdentifierType_0203.
 * PATIENT_INTERNAL_IDENTIFIER is kept when nothing is configured or the lookup fails.
 */
package com.melvitro.hl7.command;

import java.lang.reflect.Field;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.tables.IdentifierType_0203;

public class GetMainIdentifierType implements HL7CommandInterface
{
	private HL7Device _deviceConfig = null;
	private ArchiveLogMessage _logMessage = null;
	
	public GetMainIdentifierType (HL7Device deviceConfig, ArchiveLogMessage logMessage)
	{
		_deviceConfig = deviceConfig;
		_logMessage = logMessage;
	}

	public String execute ()
	{
		String mainIdType = IdentifierType_0203.PATIENT_INTERNAL_IDENTIFIER;
		String mainIdTypeName = null;
		try
		{
			// All four checks guard the [0] index: a missing config, no PIX extension, a null
			// array or an empty array each keep the default.
			if (_deviceConfig != null &&
				_deviceConfig.hasPixExtension () &&					
				_deviceConfig.getPixExtension ().getPixParticipantIDDomainType () != null &&
				_deviceConfig.getPixExtension ().getPixParticipantIDDomainType ().length > 0)
			{
				mainIdTypeName = _deviceConfig.getPixExtension ().getPixParticipantIDDomainType () [0];
				// The configured string must name a public field of IdentifierType_0203, read as a
				// static value via get(null); an unknown name throws NoSuchFieldException and
				// leaves the default in place.
				Field idTypeField = IdentifierType_0203.class.getField (mainIdTypeName);
				mainIdType = (String)idTypeField.get (null);
			}		
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			_logMessage.addWarn ("Participant ID Type wrong:" + mainIdTypeName, e);
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
			_logMessage.addWarn ("Participant ID Type wrong:" + mainIdTypeName, e);
		}
		return mainIdType;
	}
}
