package com.melvitro.hl7.command;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.command.datamodel.CheckDeclaredSame;
import com.melvitro.hl7.command.datamodel.InsertDeclaredDifferent;
import com.melvitro.hl7.command.datamodel.RetrievePatient;
import com.melvitro.hl7.command.datamodel.RetrievePixs;
import com.melvitro.hl7.command.datamodel.SetDominantInLinkGroup;
import com.melvitro.hl7.command.datamodel.UpdatePatient;
import com.melvitro.hl7.command.datamodel.UpdatePixs;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.log.audittrail2.PatientUnLink;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.General;
import com.melvitro.log.tables.ParticipantObjectIDType;

import java.util.ArrayList;
import java.util.Iterator;

public class UnLink implements HL7CommandInterface
{
    private PixPatientDto _firstPat = null;
    private HL7Device _deviceConfig = null;
    private ArchiveLogMessage _logMessage = null;
    private String _username = null;
    private String _hostaddress = null;
    private String LINK_DOMAIN_PK = null;

    public UnLink(PixPatientDto firstPat, String userName, String hostAddress, HL7Device deviceConfig, ArchiveLogMessage logMessage)
    {
        this._deviceConfig = deviceConfig;
        this._logMessage = logMessage;
        this._firstPat = firstPat;
        this._username = userName;
        this._hostaddress = hostAddress;
        this.LINK_DOMAIN_PK = _deviceConfig.getPixExtension().getPixLinkDomainTranslated();

    }

    /**
     * Execute the command
     * 
     * @return true if the patient was unlinked, false if it was already alone in its link group
     */
    @Override
    public Boolean execute() throws ApplicationException
    {
        try
        {
            _logMessage.addInfo("[PIX] UnLink: Unlink started for patient (PK):" + this._firstPat.getPk());

            // Step 1: Identify current Link Group ID (patient-ID in Link-Domain)
            PixPatientDto patient = new RetrievePatient(this._firstPat.getPk(), true, this._logMessage)
                    .execute();
            boolean is_patient_dominant = patient.isDominantBooleanValue();

            String old_linkID = CommonUtils.extractLinkID(patient.getPix(), LINK_DOMAIN_PK);

            // Step 2: check current Link Group for patients other than me
            ArrayList patient_IDs_in_link_group = new RetrievePixs(null, old_linkID, this.LINK_DOMAIN_PK,
                    this._logMessage).execute();

            // Step 3: look for other patient in same Link Group and check
            // if there are Declared Same's
            // Note: No patients except me found in Link Group then UnLink no
            // possible
            int nr_patient_in_link_group = patient_IDs_in_link_group.size();
            if (nr_patient_in_link_group > 1)
            {
                String[] patient_pks_of_link_group = new String[nr_patient_in_link_group - 1];
                int i = 0; // count the elements without me in it
                Iterator iter = patient_IDs_in_link_group.iterator();
                while (iter.hasNext())
                {
                    PixDto element = (PixDto) iter.next();
                    if (element.getPatientPK().equals(patient.getPk()) == false)
                    {
                        // This is the not me entry
                        // store it's PK
                        patient_pks_of_link_group[i] = element.getPatientPK();
                        i++;
                    }
                }

                // Step 4: Check for Declared-Same pairs from me to patients
                // in Link Group
                for (int j = 0; j < patient_pks_of_link_group.length; j++)
                {
                    if (new CheckDeclaredSame(this._firstPat.getPk(), patient_pks_of_link_group[j],
                            _logMessage).execute() == true)
                    {
                        // I cant perform UnLink ..
                        throw new ApplicationException("[PIX] UnLink: Unlink NOT performed, patients in DeclaredSame: "
                                + "(" + this._firstPat.getPk() + "," + patient_pks_of_link_group[j] + ")");
                    }
                }

                // Step 5: now let's do the UnLink operation
                // just assign a new ID in my PIX_Data for the Link domain
                ArrayList<PixDto> pixs = patient.getPix();
                PixDto to_update = null;
                if (pixs != null)
                {
                    Iterator iter1 = pixs.iterator();
                    while (iter1.hasNext())
                    {
                        PixDto pix = (PixDto) iter1.next();

                        if ((pix.getDomainID()).equals(this.LINK_DOMAIN_PK))
                        {
                            // want to update this one
                            to_update = pix;
                            break;
                        }
                    }
                }

                if (to_update != null)
                {
                    // now to_update contains the PixDto we want to change
                    // just create a new GUID as the new value for the Link Group ID
                    to_update.setPatientID(Utilities.generateGUID(new Object()));
                    ArrayList<PixDto> to_update_list = new ArrayList<PixDto>();
                    to_update_list.add(to_update);
                    new UpdatePixs(to_update_list, this._deviceConfig, _logMessage).execute();

                    // Step 6: check if old Link Group will be still dominant:
                    new SetDominantInLinkGroup(old_linkID, this._deviceConfig, this._logMessage).execute();

                    // Step 7: When here we are fine
                    // and let's create DeclaredDifferent pairs for all formerly
                    // linked entities:
                    new InsertDeclaredDifferent(this._firstPat.getPk(), patient_pks_of_link_group, this._logMessage)
                            .execute();

                    // step 8: when I wasn't dominant register as dominant
                    if (is_patient_dominant == false)
                    {
                        patient.setDominant(true);
                        new UpdatePatient(patient, this._deviceConfig, this._logMessage).execute();
                    }

                    _logMessage.addInfo("[PIX] UnLink: Unlink performed. New Link Group ID for patient:"
                            + to_update.getPatientID());

                    // 3rd: Issue IHE Audit Trail
                    // Retrieve Identifier Domain the local systems wants to be treated as a reference identifier
                    String mainIdType = new GetMainIdentifierType(this._deviceConfig, _logMessage).execute();

                    PatientID _firstPatId = null;
                    if ((_firstPat.getPix() != null) && (_firstPat.getPix().size() > 0))
                    {
                        _firstPatId = (CommonUtils.reorganizeIdentifiers(
                                CommonUtils.mapPixDtos2PatientIDs(_firstPat.getPix()), mainIdType))[0];
                    }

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
                                    (_firstPat != null) ? (_firstPat.getFamilyName() + " " + _firstPat.getGivenName())
                                            : "Unknown", // name,
                                    null, // Query,
                                    "Patient Data", // Detail,
                                    (_firstPat != null) ? _firstPat.toStringDto(false, false).getBytes() : null // Patient
                                    // Data
                                    // StringDTO
                                    ) : null,
                            null, ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED, // type
                            null);// description
                    new SendAuditTrail(audit, this._deviceConfig, this._logMessage).execute();

                    return true;
                }
                else
                {
                    throw new Exception("[PIX] UnLink: Link Group ID null.");
                }
            }
            else
            {
                _logMessage.addInfo("[PIX] UnLink: Unlink not performed: "
                        + "Patient was already alone in his link group");
                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            _logMessage.addError("[PIX] UnLink: Error in UnLink ...", e);
            ApplicationException eb = new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
    }
}
