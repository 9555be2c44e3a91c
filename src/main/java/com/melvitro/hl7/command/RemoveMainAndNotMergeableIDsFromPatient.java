package com.melvitro.hl7.command;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.hl7.command.datamodel.DeletePixs;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Removes from the merge IDs the main patient ID and the IDs whose domain is not mergeable, and deletes the removed PIXs.
 * 
 */
public class RemoveMainAndNotMergeableIDsFromPatient implements HL7CommandInterface {

	private ArrayList<PixDto> _mergeIDs = null;
	private String _mainPatientId = null;
	private String[] _mergeableDomains = null;
	private HL7Device _deviceConfig = null;
	private ArchiveLogMessage _logMessage = null;

	/**
	 * 
	 * @param mergeIDs
	 *            the IDs to merge
	 * @param mainPatientId
	 *            the main patient ID
	 * @param mergeableDomains
	 *            the mergeable domains
	 * @param deviceConfig
	 *            the device configuration
	 * @param logMessage
	 *            the log message
	 */
	public RemoveMainAndNotMergeableIDsFromPatient(ArrayList<PixDto> mergeIDs, String mainPatientId, String[] mergeableDomains, HL7Device deviceConfig, ArchiveLogMessage logMessage) {

		_mergeIDs = mergeIDs;
		_mainPatientId = mainPatientId;
		_mergeableDomains = mergeableDomains;
		_deviceConfig = deviceConfig;
		_logMessage = logMessage;
	}

	/**
	 * Executes the RemoveMainAndNotMergeableIDsFromPatient.
	 * 
	 * @return the remaining merge IDs.
	 * @throws ApplicationException
	 */
	@Override
	public ArrayList<PixDto> execute() throws ApplicationException {

		// create Vector<String> of possible domains;
		Vector<String> updatableDomainsVector = new Vector<String>();

		for (int i = 0; i < _mergeableDomains.length; i++) {
			updatableDomainsVector.add(_mergeableDomains[i]);
		}

		// if an ID is the main patient id or its domain is not contained in the "mergeable" domains,
		// remove it from the mergeIDs
		ArrayList<PixDto> to_delete = new ArrayList<PixDto>();
		for (int i = 0; i < _mergeIDs.size(); i++) {
			PixDto dto = _mergeIDs.get(i);
			if (dto.getPatientID().equals(_mainPatientId) || (!updatableDomainsVector.contains(dto.getIdentityDom().getAuthUniversalID()))) {
				to_delete.add(dto);
			}
		}
		for (int i = 0; i < to_delete.size(); i++) {
			_mergeIDs.remove(to_delete.get(i));
		}
		// delete all PIX in to_delete
		new DeletePixs(to_delete, _deviceConfig, _logMessage).execute();
		return _mergeIDs;
	}

}
