/*
 * Reverses a declared-different link between two patients in three steps. It deletes their
 * declared-different pair, records the pair again as a potential duplicate, then builds and sends
 * a PatientUnMarkDifferent audit message. The steps run in that order and stop at the first
 * exception, which is rethrown as ApplicationException; this method does not undo steps already
 * done. Each patient's audit identifier is picked from its PIX identifiers after they are
 * reorganized by the device's main identifier type.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.command.datamodel.DeleteDeclaredDifferentPair;
import com.melvitro.hl7.command.datamodel.InsertPotentialDuplicate;
import com.melvitro.hl7.matching.MatchingPatients;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.log.audittrail2.PatientUnMarkDifferent;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.General;
import com.melvitro.log.tables.ParticipantObjectIDType;

public class UnDeclareDifferent implements HL7CommandInterface
{
    private PixPatientDto _firstPat = null;
    private PixPatientDto _secondPat = null;
    private HL7Device _deviceConfig = null;
    private ArchiveLogMessage _logMessage = null;
    /**
     * Identify the requesting user and host in the third active participant of the audit message.
     */
    private String _username = null;
    private String _hostaddress = null;

    public UnDeclareDifferent(PixPatientDto firstPat, PixPatientDto secondPat, String userName, String hostAddress,
            HL7Device deviceConfig, ArchiveLogMessage logMessage)
    {
        this._deviceConfig = deviceConfig;
        this._logMessage = logMessage;
        this._firstPat = firstPat;
        this._secondPat = secondPat;
        this._username = userName;
        this._hostaddress = hostAddress;
    }

    /**
     * Execute the command
     * 
     * @return always null
     */
    @Override
    public Object execute() throws ApplicationException
    {
        try
        {
            // Step 1: delete declared different pair of patients
            _logMessage.addInfo("[PIX] UnDeclareDifferent: removing DeclaredDifferentPair with PatientPk's: "
                    + this._firstPat.getPk() + " / " + _secondPat.getPk());
            // Both patients' primary keys are read here, so a null patient throws before any data
            // changes, and the catch below wraps that exception.
            new DeleteDeclaredDifferentPair(this._firstPat.getPk(), this._secondPat.getPk(), true, this._deviceConfig, _logMessage).execute();

            // Step 2: Insert Patient into Potential Duplicates
            PixPatientDto one = new PixPatientDto();
            one.setPk(_firstPat.getPk());

            PixPatientDto two = new PixPatientDto();
            two.setPk(_secondPat.getPk());

            // The match result has no demographics and a single candidate, the second patient,
            // whose score at the same index of the percent array is 0.0. The first patient is
            // passed separately to the insert.
            MatchingPatients match = new MatchingPatients(null, // pixIssuer,
                    null, // pat_name,
                    null, // birthDate,
                    null, // gender
                    null, // adress
                    false, // matchRun
                    -1.0, // matchingProzent
                    new PixPatientDto[] { two }, // patient_Set,
                    new Double[] { 0.0 }, // result_set_percent,
                    0.0, // knownDuplicatesProbabilityVale
                    0.0); // potentialDuplicatesProbabilityValue
            new InsertPotentialDuplicate(one, match, this._deviceConfig, _logMessage).execute();

            // 3rd: Issue IHE Audit Trail
            // First: Retrieve Identifier Domain the local systems wants to be treated as a reference identifier
            String mainIdType = new GetMainIdentifierType(this._deviceConfig, _logMessage).execute();

            PatientID _firstPatId = null;
            // With no PIX identifiers the id stays null and the audit gets null instead of a
            // participant object for this patient. Otherwise element 0 of the reorganized array is
            // used.
            if ((_firstPat.getPix() != null) && (_firstPat.getPix().size() > 0))
            {
                _firstPatId = (CommonUtils.reorganizeIdentifiers(
                        CommonUtils.mapPixDtos2PatientIDs(_firstPat.getPix()), mainIdType))[0];
            }

            PatientID _secondPatID = null;
            if ((_secondPat.getPix() != null) && (_secondPat.getPix().size() > 0))
            {
                _secondPatID = (CommonUtils.reorganizeIdentifiers(
                        CommonUtils.mapPixDtos2PatientIDs(_secondPat.getPix()), mainIdType))[0];
            }

            // Outcome is always SUCCESS because any earlier failure jumps to the catch. The device
            // name fills the source id and the first two active participants. Each patient object
            // carries family and given name joined by a space, plus the bytes of
            // toStringDto(false, false).
            AuditMessage2 audit = new PatientUnMarkDifferent(
                    General.EventOutcomeIndicator.SUCCESS.getCode(),
                    this._deviceConfig.getHL7DeviceName(),
                    "Example Medical Systems",
                    AuditSourceType.IHE_PIX_MANAGER,
                    new ActiveParticipant(this._deviceConfig.getHL7DeviceName(), null),
                    new ActiveParticipant(this._deviceConfig.getHL7DeviceName(), null),
                    new ActiveParticipant(this._username, null, null, this._hostaddress, "2"),
                    (_firstPatId != null) ? new ParticipantObject(
                            _firstPatId.toHL7String(), // Id,
                            (_firstPat != null) ? (_firstPat.getFamilyName() + " " + _firstPat.getGivenName()) : "Unknown", // name,
                            null, // Query,
                            "Patient Data", // Detail,
                            (_firstPat != null) ? _firstPat.toStringDto(false, false).getBytes() : null // Patient Data StringDTO
                    ) : null,
                    (_secondPatID != null) ? new ParticipantObject(
                            _secondPatID.toHL7String(), // Id,
                            (_secondPat != null) ? (_secondPat.getFamilyName() + " " + _secondPat.getGivenName()) : "Unknown", // name,
                            null, // Query,
                            "Patient Data", // Detail,
                            (_secondPat != null) ? _secondPat.toStringDto(false, false).getBytes() : null // Patient Data StringDTO
                    ) : null,
                    ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED, // type
                    null);// description
            // Sent last, so if sending throws, the pair changes above have already been made.
            new SendAuditTrail(audit, this._deviceConfig, this._logMessage).execute();

            return null;
        }
        catch (Exception e)
        {
            // Catches every exception, including runtime ones such as one from a null patient, and
            // keeps the original stack trace on the wrapper.
            ApplicationException eb = new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
    }
}
