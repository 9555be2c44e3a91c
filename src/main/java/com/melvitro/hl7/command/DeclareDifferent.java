/*
 * Records that two PIX patients are different people. It stores a declared-different pair, deletes
 * their potential-duplicate pairing and sends an audit trail for the mark-different event. Each
 * patient's audit identifier is the first one after CommonUtils.reorganizeIdentifiers orders its
 * PIX list by the device's main identifier type. All steps run in order inside one try block, and
 * any exception is rethrown as an ApplicationException.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.command.datamodel.DeletePotentialDuplicatesGroups;
import com.melvitro.hl7.command.datamodel.InsertDeclaredDifferent;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.log.audittrail2.PatientMarkDifferent;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.General;
import com.melvitro.log.tables.ParticipantObjectIDType;

public class DeclareDifferent
{
    private PixPatientDto _firstPat = null;
    private PixPatientDto _secondPat = null;
    private HL7Device _deviceConfig = null;
    private ArchiveLogMessage _logMessage = null;
    private String _username = null;
	private String _hostaddress=null;


    public DeclareDifferent(PixPatientDto firstPat, PixPatientDto secondPat, String userName, String hostAddress, HL7Device deviceConfig, ArchiveLogMessage logMessage)
    {
        _deviceConfig = deviceConfig;
        _logMessage = logMessage;
        _firstPat = firstPat;
        _secondPat = secondPat;
        _username = userName;
        _hostaddress=hostAddress;
    }
    /**
     * Returns null on success, since the work is the database commands and the audit message.
     */
    public Object execute() throws ApplicationException
    {
        try {
            _logMessage.addInfo("[PIX] DeclareDifferent: adding DeclaredDifferentPair with PatientPk's: " + _firstPat.getPk() + " / " + _secondPat.getPk());
            // The first patient's key is paired with a one-element array holding the second
            // patient's key.
            new InsertDeclaredDifferent(_firstPat.getPk(), new String[]{_secondPat.getPk()}, _logMessage).execute();
            _logMessage.addInfo("[PIX] DeclareDifferent: removing PotentialDuplicatePair with PatientPk's: " + _firstPat.getPk() + " / " + _secondPat.getPk());
            // Removes the potential-duplicate pairing between the same two keys, each passed as a
            // single-element array.
            new DeletePotentialDuplicatesGroups(new String[]{_firstPat.getPk()}, new String[]{_secondPat.getPk()}, _logMessage).execute();

            // The main identifier type comes from the device configuration and decides which
            // identifier ends up first for each patient.
            String mainIdType = new GetMainIdentifierType(_deviceConfig, _logMessage).execute();
            PatientID _firstPatId=null;
            // A patient with no PIX identifiers keeps a null identifier and then appears as a null
            // participant object in the audit.
            if (_firstPat.getPix()!=null && _firstPat.getPix().size()>0){
                _firstPatId=CommonUtils.reorganizeIdentifiers(CommonUtils.mapPixDtos2PatientIDs((_firstPat.getPix())), mainIdType)[0];
            }
            PatientID _secondPatID=null;
            if (_secondPat.getPix()!=null && _secondPat.getPix().size()>0){
                _secondPatID=CommonUtils.reorganizeIdentifiers(CommonUtils.mapPixDtos2PatientIDs((_secondPat.getPix())), mainIdType)[0];
            }

            // The outcome is always success here, because any earlier failure jumps to the catch
            // before the audit is built. The device name fills the source and both device
            // participants, while the user name and host address fill the human participant.
            AuditMessage2 audit=new PatientMarkDifferent(General.EventOutcomeIndicator.SUCCESS.getCode(),
                    _deviceConfig.getHL7DeviceName(),
                    "Example Healthcare Systems",
                    AuditSourceType.IHE_PIX_MANAGER,
                    new ActiveParticipant(_deviceConfig.getHL7DeviceName(), null),
                    new ActiveParticipant(_deviceConfig.getHL7DeviceName(), null),
                    new ActiveParticipant(_username, null, null, _hostaddress, "2"),
                    _firstPatId!=null ? new ParticipantObject(_firstPatId.toHL7String(), _firstPat!=null?_firstPat.getFamilyName()+" "+_firstPat.getGivenName():"Unknown", null, "Patient Data", _firstPat!=null?_firstPat.toStringDto(false, false).getBytes():null) : null,
                    _secondPatID!=null ? new ParticipantObject(_secondPatID.toHL7String(), _secondPat!=null?_secondPat.getFamilyName()+" "+_secondPat.getGivenName():"Unknown", null, "Patient Data", _secondPat!=null?_secondPat.toStringDto(false, false).getBytes():null) : null,
                    ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED,
                    null);
            // Sending the audit is the last step, so a failure here still rethrows after the
            // database commands have already run.
            new SendAuditTrail(audit,_deviceConfig,_logMessage).execute();

            return null;
        }
        catch(Exception e) {
            // Wrapping keeps callers on the HL7 application exception type, and copying the stack
            // trace makes logs point at the real failure.
            ApplicationException eb=new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
    }
}
