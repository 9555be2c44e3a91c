/*
 * Deletes a patient in a fixed order. It takes the first PID-3 identifier and normalizes its
 * domain, then resolves the domain key and looks up the matching PIX entry. Next it reads the
 * patient's entries in the configured link domain, deletes the patient, and finally lets
 * SetDominantInLinkGroup pick a new dominant patient for the group. Progress and failure go to the
 * shared ArchiveLogMessage.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.hl7.command.datamodel.DeletePatient;
import com.melvitro.hl7.command.datamodel.RetrievePixs;
import com.melvitro.hl7.command.datamodel.SetDominantInLinkGroup;
import com.melvitro.hl7.command.datamodel.UpdateIdentityDomain;
import com.melvitro.hl7.util.PatientID;
import com.spirit.configuration.hl7.dataobjects.HL7Device;

import java.util.ArrayList;

/**
 * Deletes the patient record that the first id of PID-3 names, with its ids; the patient's link group gets a new
 * dominant patient.
 */
public class DeletePatientRecord implements HL7CommandInterface {

	private Message _message = null;
	private HL7Device _deviceConfig = null;
	private ArchiveLogMessage _logMessage = null;

	public DeletePatientRecord(Message message, HL7Device deviceConfig, ArchiveLogMessage logMessage) {
		_message = message;
		_deviceConfig = deviceConfig;
		_logMessage = logMessage;
	}

	public Object execute() throws ApplicationException {
		// Only the first identifier from PID-3 is used; any others in the message are ignored.
		PatientID id = new NormalizeDomain(new GetPIDPatientIDs(_message, _deviceConfig, _logMessage).execute()[0],
				_message, _logMessage, _deviceConfig).execute();
		// The domain key must be set before the lookup below, which searches by id and domain key.
		id.setDomainPk(new UpdateIdentityDomain(id, _deviceConfig, _logMessage).execute());
		// The patient key is null here, so the lookup goes by id within the domain.
		ArrayList pix = new RetrievePixs(null, id.getId(), id.getDomainPk(), _logMessage).execute();
		// Nothing is deleted when the id is unknown; the exception carries the id in HL7 form.
		if (pix == null || pix.size() == 0) {
			throw new ApplicationException("Patient to delete is not existing:" + id.toHL7String());
		}
		// When several entries match, the patient key of the first one is taken.
		String patientPK = ((PixDto) pix.get(0)).getPatientPK();
		String linkDomain = _deviceConfig.getPixExtension().getPixLinkDomainTranslated();
		// Fetched before DeletePatient runs, so the patient id of the first link entry is already
		// at hand afterwards.
		ArrayList<PixDto> link = new RetrievePixs(patientPK, null, linkDomain, _logMessage).execute();
		new DeletePatient(patientPK, true, _logMessage).execute();
		// When the patient had no link-domain entries, no new dominant patient is chosen.
		if (link.size() > 0) {
			new SetDominantInLinkGroup(link.get(0).getPatientID(), _deviceConfig, _logMessage).execute();
		}
		_logMessage.addInfo("Deleted patient " + patientPK + " of " + id.toHL7String());
		// Returns no result; the outcome is reported only through the log message.
		return null;
	}
}
