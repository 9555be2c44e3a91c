/*
 * Removes a declared-same link between two patients if one exists, then builds and sends a
 * PatientUnLink audit message. The check and the delete use the patients' primary keys. The audit
 * names each patient by the first of its PIX identifiers after they are reorganized by the
 * device's main identifier type. The audit is sent whether or not a pair was found, always with
 * outcome SUCCESS; any exception is rethrown as ApplicationException, and otherwise execute
 * returns null.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.command.datamodel.CheckDeclaredSame;
import com.melvitro.hl7.command.datamodel.DeleteDeclaredSamePair;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.log.audittrail2.PatientUnLink;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.General;
import com.melvitro.log.tables.ParticipantObjectIDType;

/**
 * This class does not implement HL7CommandInterface, so callers must hold it by this type to call
 * execute.
 */
public class UnDeclareSame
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

    public UnDeclareSame(PixPatientDto firstPat, PixPatientDto secondPat, String userName, String hostAddress,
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
    public Object execute() throws ApplicationException
    {
        try
        {
            // Step 1: check if the 2 input patients really have been declared 
            // as being the same.
            _logMessage.addInfo("[PIX] UnDeclareSame: check if DeclaredSamePair with PatientPk's: "
                    + this._firstPat.getPk() + " / " + _secondPat.getPk() + " exists");

            // Both primary keys are read here, so a null patient fails before any check or delete
            // and is wrapped by the catch below.
            boolean found = new CheckDeclaredSame(this._firstPat.getPk(), this._secondPat.getPk(),
                    _logMessage).execute();
            // The delete runs only when the check returns true, so a missing pair leads to no
            // delete call and no error.
            if (found == true)
            {
                _logMessage.addInfo("[PIX] UnDeclareSame: removing DeclaredSamePair with PatientPk's: "
                        + this._firstPat.getPk() + " / " + _secondPat.getPk());
                new DeleteDeclaredSamePair(this._firstPat.getPk(), this._secondPat.getPk(), this._deviceConfig,
                        _logMessage).execute();
            }
            else
            {
                _logMessage.addInfo("[PIX] UnDeclareSame: DeclaredSamePair not found, do nothing");

            }

            // 3rd: Issue IHE Audit Trail
            // Retrieve Identifier Domain the local systems wants to be treated as a reference identifier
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

            // SUCCESS is reported even when no pair was found, because both branches above reach
            // this point. Participants and patient objects are filled the same way for both
            // patients, from the device name, user, host, names and toStringDto bytes.
            AuditMessage2 audit = new PatientUnLink(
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
            // Sent last, so if sending throws, any deletion above has already been made.
            new SendAuditTrail(audit, this._deviceConfig, this._logMessage).execute();

            return null;
        }
        catch (Exception e)
        {
            // Catches every exception, including runtime ones, and keeps the original stack trace
            // on the wrapper.
            ApplicationException eb = new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
    }

}
