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
 * Sets the PatientIDs in the MRG segment
 * 
 */
public class SetMRGPatientIDsOrDomains implements HL7CommandInterface {

	private Message _message = null;
	private HL7Device _deviceConfig = null;
	private ArchiveLogMessage _logMessage = null;
	private PatientID[] _ids = null;

	/**
	 * 
	 * @param message
	 *            the message to modify
	 * @param ids
	 *            the patient IDs to set
	 * @param deviceConfig
	 *            the device configuration
	 * @param logMessage
	 *            the log message
	 */
	public SetMRGPatientIDsOrDomains(Message message, PatientID[] ids, HL7Device deviceConfig, ArchiveLogMessage logMessage) {
		_message = message;
		_deviceConfig = deviceConfig;
		_logMessage = logMessage;
		_ids = ids;
	}

	/**
	 * Sets the Patient IDs in the MRG segment
	 * 
	 * @return true.
	 * @throws ApplicationException
	 */
	@Override
	public Boolean execute() throws ApplicationException {

		try {
			SegmentFinder finder = new SegmentFinder(_message);
			Segment pid = finder.findSegment("MRG", 0);
			for (int i = 0; i < _ids.length; i++) {
				Terser.set(pid, 1, i, 1, 1, _ids[i].getId()); // id
				Terser.set(pid, 1, i, 4, 1, _ids[i].getDomainNamespaceId()); // id domain namespace
				Terser.set(pid, 1, i, 4, 2, _ids[i].getDomainUniversalId()); // id domain universal
				Terser.set(pid, 1, i, 4, 3, _ids[i].getDomainUniversalIdType()); // id domain type
				Terser.set(pid, 1, i, 5, 1, _ids[i].getIdType()); // id type
			}
			return true;
		} catch (HL7Exception e) {
			ApplicationException eb = new ApplicationException(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
	}

}
