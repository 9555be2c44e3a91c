package com.melvitro.hl7.command;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.applications.pix.PixPatientUpdateT;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.command.datamodel.DeletePotentialDuplicates;
import com.melvitro.hl7.command.datamodel.InsertPotentialDuplicate;
import com.melvitro.hl7.command.datamodel.RetrievePatient;
import com.melvitro.hl7.command.datamodel.SetDominantInLinkGroup;
import com.melvitro.hl7.command.datamodel.UpdatePatientDemog;
import com.melvitro.hl7.command.datamodel.UpdatePatientIdentifiers;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.matching.MatchingPatients;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.log.audittrail2.PatientLink;
import com.melvitro.log.audittrail2.PatientUpdate_Receive;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.General;
import com.melvitro.log.tables.ParticipantObjectIDType;

import java.net.InetAddress;
import java.util.Date;

/**
 * Patient-Update
 * 
 */
public class PatientUpdateProcedure implements HL7CommandInterface {

	private Message _message;
	private HL7Device _deviceConfig = null;
	private ArchiveLogMessage _logMessage = null;
	PatientID[] _patientIds = null;
	PixPatientDto _patient = null;
	PixDto _existingPix = null;
	boolean _nomatch = false;
	AuditMessage2 audit = null;
	AuditMessage2 link_audit = null;

	/**
	 * 
	 * @param message
	 *            the received message
	 * @param patientIds
	 *            the patient IDs of the received message
	 * @param existingPix
	 *            the PIX of the existing patient
	 * @param noMatch
	 *            passed on to match&link
	 * @param deviceConfig
	 *            the device configuration
	 * @param logMessage
	 *            the log message
	 */
	public PatientUpdateProcedure(Message message, PatientID[] patientIds, PixDto existingPix, boolean noMatch, HL7Device deviceConfig, ArchiveLogMessage logMessage) {

		_message = message;
		_deviceConfig = deviceConfig;
		_logMessage = logMessage;
		_patientIds = patientIds;
		_existingPix = existingPix;
		_nomatch = noMatch;
	}

	/**
	 * Executes the PatientUpdateProcedure.
	 * 
	 * @return the matching patients found by match&link, or null if no update was performed.
	 * @throws ApplicationException
	 */
	@Override
	public MatchingPatients execute() throws ApplicationException {
		// for audit trail
		long millis = System.currentTimeMillis();
		MatchingPatients matchingPatients = null;

		String sf = new GetMSHSendingFacilityForPrinting(_message, _logMessage).execute();
		String sa = new GetMSHSendingApplicationForPrinting(_message, _logMessage).execute();
		String rf = new GetMSHReceivingFacilityForPrinting(_message, _logMessage).execute();
		String ra = new GetMSHReceivingApplicationForPrinting(_message, _logMessage).execute();
		String userID = new GetEVN5UserID(_message, _logMessage).execute();
		String transactionID = new GetMSH10MessageControlID(_message, _logMessage).execute();

		try {
			boolean updateMerging = true;
			// determine behaviour from the configured PIX update mode
			if (_deviceConfig.getPixExtension().getPixUpdateMode() != null && _deviceConfig.getPixExtension().getPixUpdateMode().length > 0) {
				// overlay mode
				if (_deviceConfig.getPixExtension().getPixUpdateMode()[0].trim().equals(PixPatientUpdateT.UPDATE_MODE_OVERLAY)) {
					updateMerging = true;
					_logMessage.addInfo("Update mode:" + PixPatientUpdateT.UPDATE_MODE_OVERLAY);
				}
				// update mode
				else if (_deviceConfig.getPixExtension().getPixUpdateMode()[0].trim().equals(PixPatientUpdateT.UPDATE_MODE_UPDATE)) {
					updateMerging = false;
					_logMessage.addInfo("Update mode:" + PixPatientUpdateT.UPDATE_MODE_UPDATE);

				}
				// in any other case, use the default: overlay
				else {
					_logMessage.addInfo("Update mode not recognized. Keep as default:" + PixPatientUpdateT.UPDATE_MODE_OVERLAY);
				}
			}

			String existingPatientPK = _existingPix.getPatientPK();

			// retrieve patient from db (anagrafica)
			PixPatientDto existing = new RetrievePatient(existingPatientPK, true, _logMessage).execute();

			SegmentFinder finder = new SegmentFinder(_message);
			Segment msh = finder.findSegment("MSH", 0);
			Segment pid = finder.findSegment("PID", 0);
			PixPatientDto incoming = HL72DTO.mapPID2PixPatient(msh, pid);

			if (incoming.getLastUpdtateTime() == null) {
				// set current date in case there is no information
				incoming.setLastUpdtateTime(new Date());
			}

			if (incoming.getLastUpdtateTime().getTime() < existing.getLastUpdtateTime().getTime()) {
				// skip update!

				_logMessage.addInfo("Incoming Patient has a LastUpdateTime (" + incoming.getLastUpdtateTime() + ") older than existing Patient (" + existing.getLastUpdtateTime()
						+ "). Message Skipped.");

			}
			// else all incoming information should overlay existing ones
			else {// update patient demographics
				boolean existing_is_dominant = existing.isDominant();
				boolean demog_changed = new UpdatePatientDemog(existing, incoming, updateMerging, _deviceConfig, _logMessage).execute();
				_logMessage.addInfo("Demographics changed? " + demog_changed);

				// update IDs
				boolean ids_changed = new UpdatePatientIdentifiers(existing, _patientIds, updateMerging, _deviceConfig, _logMessage).execute();
				_logMessage.addInfo("IDs changed? " + ids_changed);

				if (!demog_changed && !ids_changed) { // no changes, do nothing
					_logMessage.addInfo("Update contained no changes. Match&Link skipped. No Update notification.");
					if (!existing_is_dominant) {
						// nevertheless, make sure that this patient is dominant
						String LINK_DOMAIN_PK = _deviceConfig.getPixExtension().getPixLinkDomainTranslated();
						String linkID = CommonUtils.extractLinkID(existing.getPix(), LINK_DOMAIN_PK);
						new SetDominantInLinkGroup(linkID, _deviceConfig, _logMessage).execute();
					}

				} else {// changed, do everything

					_patient = new RetrievePatient(existingPatientPK, true, _logMessage).execute();
					// audit trail
					audit = new PatientUpdate_Receive(
							General.EventOutcomeIndicator.SUCCESS.getCode(),
							// Audit enterprise site id = HL7 Device Config
							_deviceConfig.getHL7DeviceName(),
							// audit source
							"Acme Health Software",
							AuditSourceType.IHE_PIX_MANAGER,
							// MSH.Sending Facility|MSH.Sending Application
							new ActiveParticipant(sf + "|" + sa, "Sending Facility|Sending Application", null, "unknown" /* senders can be anything */, "2"),
							// MSH.Receiving Facility|MSH.Receiving Application
							new ActiveParticipant(rf + "|" + ra, "Receiving Facility|Receiving Application", null, InetAddress.getLocalHost().getHostAddress(), "2"),
							// EVN-5 User ID
							userID == null ? null : new ActiveParticipant(userID, "User ID"),
							// patient id, name, demog (update message)
							new ParticipantObject(_patientIds[0].toHL7String(), _patient.getFamilyName() + " " + _patient.getGivenName(), null, "Patient Data", _patient
									.toStringDto(false, false).getBytes()),
							// patient id, name, demog (old patient data before update)
							new ParticipantObject(_patientIds[0].toHL7String(), existing.getFamilyName() + " " + existing.getGivenName(), null, "Patient Data", existing
									.toStringDto(false, false).getBytes()),
							// patient id type
							ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED,
							// MSH.Message Control ID
							new ParticipantObject(transactionID, ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED.getdisplayName().getValue(), null, "DURATION",
									String.valueOf(System.currentTimeMillis() - millis).getBytes()));

					// delete all saved potential duplicates for updated patient (old records are not valid
					// anymore regarding potential duplicates)
					new DeletePotentialDuplicates(_patient.getPk(), _logMessage).execute();
					// run match&link
					matchingPatients = new MatchAndLink(_patient, _patientIds[0], _deviceConfig, _logMessage, true, _nomatch).execute();

					if (matchingPatients.getMatching() != null) {
						// audit trail
						link_audit = new PatientLink(General.EventOutcomeIndicator.SUCCESS.getCode(),
								// Audit enterprise site id = HL7 Device Config
								_deviceConfig.getHL7DeviceName(),
								// audit source
								"Acme Health Software", AuditSourceType.IHE_PIX_MANAGER,
								// MSH.Sending Facility|MSH.Sending Application
								null,
								// MSH.Receiving Facility|MSH.Receiving Application
								new ActiveParticipant(rf + "|" + ra, "Receiving Facility|Receiving Application", null, InetAddress.getLocalHost().getHostAddress(), "2"),
								// EVN-5 User ID
								null,
								// patient id, name, demog (update message)
								new ParticipantObject(_patientIds[0].toHL7String(), _patient.getFamilyName() + " " + _patient.getGivenName(), null, "Patient Data", _patient
										.toStringDto(false, false).getBytes()),
								// matching patient id, name, demog
								new ParticipantObject(matchingPatients.getMatchingMainID().toHL7String(), matchingPatients.getMatching().getFamilyName() + " "
										+ matchingPatients.getMatching().getGivenName(), null, "Patient Data", matchingPatients.getMatching().toStringDto(false, false)
										.getBytes()),
								// similarity score
								String.valueOf(matchingPatients.getMatchingScore()),
								// treshold verified matches
								String.valueOf(matchingPatients.getIdentityThreshold()),
								// threshold potential matches
								String.valueOf(matchingPatients.getSimilarThreshold()),
								// patient id type
								ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED,
								// MSH.Message Control ID
								new ParticipantObject(transactionID, ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED.getdisplayName().getValue(), null, "DURATION",
										String.valueOf(System.currentTimeMillis() - millis).getBytes()));
					}
					// in any case save the best found matchings, regardless of a
					// matching result (saved in PotentialDuplicates)
					new InsertPotentialDuplicate(_patient, matchingPatients, _deviceConfig, _logMessage).execute();
				}
			}

			return matchingPatients;
		} catch (Exception e) {
			StringBuffer stackTrace = new StringBuffer();
			for (int i = 0; i < e.getStackTrace().length; i++) {
				stackTrace.append(e.getStackTrace()[i] + System.getProperty("line.separator"));
			}
			_logMessage.addFine("PatientUpdateProcedure (Exception):" + e.getMessage() + "\r" + stackTrace.toString());

			try {
				link_audit = null;
				// audit trail
				audit = new PatientUpdate_Receive(
						General.EventOutcomeIndicator.MAJORFAILURE.getCode(),
						// Audit enterprise site id = HL7 Device Config
						_deviceConfig.getHL7DeviceName(),
						// audit source
						"Acme Health Software", AuditSourceType.IHE_PIX_MANAGER,
						// MSH.Sending Facility|MSH.Sending Application
						new ActiveParticipant(sf + "|" + sa, "Sending Facility|Sending Application", null, "unknown" /* senders can be anything */, "2"),
						// MSH.Receiving Facility|MSH.Receiving Application
						new ActiveParticipant(rf + "|" + ra, "Receiving Facility|Receiving Application", null, InetAddress.getLocalHost().getHostAddress(), "2"),
						// EVN-5 User ID
						userID == null ? null : new ActiveParticipant(userID, "User ID"),
						// patient id, name, demog (update message)
						new ParticipantObject(_patientIds[0].toHL7String(), _patient != null ? _patient.getFamilyName() + " " + _patient.getGivenName() : "Unknown", null,
								"Patient Data", _patient != null ? _patient.toStringDto(false, false).getBytes() : null),
						// patient id, name, demog (old patient data before update)
						null,
						// patient id type
						ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED,
						// MSH.Message Control ID
						new ParticipantObject(transactionID, ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED.getdisplayName().getValue(), null, "DURATION", String
								.valueOf(System.currentTimeMillis() - millis).getBytes()));

			} catch (Exception eint) {
				_logMessage.addWarn("PatientUpdateProcedure audit error", eint);
			}

			ApplicationException eb = new ApplicationException(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}

		finally {
			if (audit != null) {
				new SendAuditTrail(audit, _deviceConfig, _logMessage).execute();
			}
			if (link_audit != null) {
				new SendAuditTrail(link_audit, _deviceConfig, _logMessage).execute();
			}
		}
	}
}
