package com.melvitro.hl7.command;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.PixMatching;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.util.PatientID;

/**
 * The Class GetDefaultDomainForSource finds the PatientIdentitySource (domain)
 * for a given message contains the sender application identifier (string).
 * The PatientIdentitySource contains an identifier for a sender application
 */
public class GetDefaultDomainForSource implements HL7CommandInterface {

	private Message _message = null;
	private ArchiveLogMessage _logMessage = null;
	private HL7Device _deviceConfig = null;

	/**
	 * Instantiates a new gets the default domain for source.
	 *
	 * @param message the message
	 * @param logMessage the log message
	 * @param deviceConfig the device config
	 */
	public GetDefaultDomainForSource(Message message,
			ArchiveLogMessage logMessage, HL7Device deviceConfig) {
		_message = message;
		_logMessage = logMessage;
		_deviceConfig = deviceConfig;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melvitro.hl7.command.HL7CommandInterface#execute()
	 */
	@Override
	public PatientID execute() {
		PatientID defaultDomainForSource=null;
		try {
			SegmentFinder finder = new SegmentFinder(_message);
			Segment msh = (Segment) finder.findSegment("MSH", 0);
			String source_domain=null;
			if ( Terser.get(msh, 3, 0, 2, 1)!=null )
				source_domain=Terser.get(msh, 3, 0, 2, 1);
			else
				source_domain=Terser.get(msh, 3, 0, 1, 1);

			PixMatching [] sources=_deviceConfig.getPixExtension().getPixIdentitySources();
			for ( int i=0; i<sources.length; i++) {
				if ( source_domain!=null && _deviceConfig.getPixExtension().getPixIdentitySources()[i].getCN()!=null
						&& _deviceConfig.getPixExtension().getPixIdentitySources()[i].getCN().equals(source_domain) ) {
					String domain=_deviceConfig.getPixExtension().getPixIdentitySources()[i].getPixMatchingValue();
					defaultDomainForSource=new PatientID();
					defaultDomainForSource.fromHL7String(domain);
				}
			}
		} catch (Throwable e) {
			if ( _logMessage!=null )
				_logMessage.addWarn("DefaultDomainForSource Unknown", e);
			return null;
		}
		return defaultDomainForSource;
	}
}
