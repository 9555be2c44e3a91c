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
 * Sets the PatientIDs in the PID segment of the message
 * 
 */
public class SetPatientIDsOrDomains implements HL7CommandInterface {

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
	public SetPatientIDsOrDomains(Message message, PatientID[] ids, HL7Device deviceConfig, ArchiveLogMessage logMessage) {
		_message = message;
		_deviceConfig = deviceConfig;
		_logMessage = logMessage;
		_ids = ids;
	}

	/**
	 * Sets the Patient IDs in the PID segment of the message
	 * 
	 * @return true.
	 * @throws ApplicationException
	 *             if no valid Patient ID is given
	 */
	@Override
	public Boolean execute() throws ApplicationException {

		try {
			SegmentFinder finder = new SegmentFinder(_message);

			Segment pid = finder.findSegment("PID", 0);
			boolean at_least_one_valid = false;
			for (int i = 0; i < _ids.length; i++) {

				Terser.set(pid, 3, i, 1, 1, _ids[i].getId()); // id
				Terser.set(pid, 3, i, 4, 1, _ids[i].getDomainNamespaceId()); // id domain namespace
				Terser.set(pid, 3, i, 4, 2, _ids[i].getDomainUniversalId()); // id domain universal
				Terser.set(pid, 3, i, 4, 3, _ids[i].getDomainUniversalIdType()); // id domain type
				Terser.set(pid, 3, i, 5, 1, _ids[i].getIdType()); // id type

				if (_ids[i].isValid()) {
					at_least_one_valid = true;
				}
			}

			// throw new Exception if not at least one valid ID found
			if (!at_least_one_valid){
				throw new ApplicationException("no valid Patient ID found");
			}
			
			return true;
		} catch (HL7Exception e) {
			ApplicationException eb = new ApplicationException(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
	}

}
