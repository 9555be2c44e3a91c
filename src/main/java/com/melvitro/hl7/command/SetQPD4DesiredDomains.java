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
 * Sets the Desired Domains in QPD-4 for queries
 * 
 */
public class SetQPD4DesiredDomains implements HL7CommandInterface {

	private Message _message = null;
	private HL7Device _deviceConfig = null;
	private ArchiveLogMessage _logMessage = null;
	private PatientID[] _ids = null;

	/**
	 * 
	 * @param message
	 *            the message to modify
	 * @param ids
	 *            the IDs holding the desired domains
	 * @param deviceConfig
	 *            the device configuration
	 * @param logMessage
	 *            the log message
	 */
	public SetQPD4DesiredDomains(Message message, PatientID[] ids, HL7Device deviceConfig, ArchiveLogMessage logMessage) {
		_message = message;
		_deviceConfig = deviceConfig;
		_logMessage = logMessage;
		_ids = ids;
	}

	/**
	 * Sets the Desired Domains in QPD-4 for queries
	 * 
	 * @return true.
	 * @throws ApplicationException
	 */
	@Override
	public Boolean execute() throws ApplicationException {

		try {
			SegmentFinder finder = new SegmentFinder(_message);

			Segment qpd = finder.findSegment("QPD", 0);
			for (int i = 0; i < _ids.length; i++) {
				Terser.set(qpd, 4, i, 4, 1, _ids[i].getDomainNamespaceId()); // id domain namespace
				Terser.set(qpd, 4, i, 4, 2, _ids[i].getDomainUniversalId()); // id domain universal
				Terser.set(qpd, 4, i, 4, 3, _ids[i].getDomainUniversalIdType()); // id domain type
			}
			return true;
		} catch (HL7Exception e) {
			ApplicationException eb = new ApplicationException(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
	}

}
