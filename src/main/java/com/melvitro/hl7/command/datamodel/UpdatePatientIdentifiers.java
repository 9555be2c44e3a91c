/*
 * Synchronises a patient's stored identifiers with a list of incoming ones, limited to the domains
 * the device configuration marks as updatable. execute fetches those domains and hands everything
 * to updtatePatientOtherIds, which first collects incoming IDs to insert, then stored identifiers
 * to delete, and finally runs InsertPixs before DeletePixs. The merge flag decides whether a
 * stored identifier missing from the incoming list is dropped outright or only when the incoming
 * list brings another ID in the same domain.
 */
package com.melvitro.hl7.command.datamodel;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.HL7CommandInterface;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.util.PatientID;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class UpdatePatientIdentifiers implements HL7CommandInterface {

    private PatientID[] _patientIds = null;
    private PixPatientDto _existing = null;
    private HL7Device _deviceConfig = null;
    private ArchiveLogMessage _logMessage = null;
    private boolean _mergefields = true;

    public UpdatePatientIdentifiers(
            PixPatientDto existing,
            PatientID[] patientIds,
            boolean mergefields,
            HL7Device deviceConfig,
            ArchiveLogMessage logMessage) {
        _patientIds = patientIds;
        _existing = existing;
        _deviceConfig = deviceConfig;
        _logMessage = logMessage;
        _mergefields = mergefields;
    }

    /**
     * returns boolean Object if anything is modifed
     */
    @Override
    public Boolean execute() throws ApplicationException {
        String[] updatable_domains = _deviceConfig.getPixExtension().getPixUpdateableDomainsTranslated();
        boolean mod = updtatePatientOtherIds(_existing.getPk(), _existing.getPix(), _patientIds, updatable_domains);
        return new Boolean(mod);
    }

    private boolean updtatePatientOtherIds(
            String existingPK,
            ArrayList<PixDto> existing_pix_for_patient,
            PatientID[] new_patIDs,
            String[] updtatableDomains) throws ApplicationException {
        boolean modified = false;
        Vector<PatientID> to_add_or_update_vector = new Vector<>();
        ArrayList<PixDto> to_delete = new ArrayList<>();
        // Converted once so each incoming ID can be checked against the stored set without mapping
        // again inside the loop.
        PatientID[] existingIDs = CommonUtils.mapPixDtos2PatientIDs(existing_pix_for_patient);

        for (int j = 0; j < new_patIDs.length; j++) {
            _logMessage.addFine("checking to add:" + new_patIDs[j].toHL7String());
            _logMessage.addFine("contains_updtatableDomains(" + new_patIDs[j].getDomainUniversalId() + "):" + contains(updtatableDomains, new_patIDs[j].getDomainUniversalId()));
            // An incoming ID is queued only if it has a value, its domain is updatable and
            // containsID does not find it among the stored IDs; IDs in other domains are never
            // inserted.
            if (new_patIDs[j].getId() != null && contains(updtatableDomains, new_patIDs[j].getDomainUniversalId()) && !CommonUtils.containsID(existingIDs, new_patIDs[j])) {
                to_add_or_update_vector.add(new_patIDs[j]);
                _logMessage.addFine("added:" + new_patIDs[j].toHL7String());
            }
        }

        // InsertPixs is handed an array, so the queued IDs are copied out of the vector.
        PatientID[] to_add_or_update = new PatientID[to_add_or_update_vector.size()];
        to_add_or_update_vector.copyInto(to_add_or_update);

        for (Iterator iter = existing_pix_for_patient.iterator(); iter.hasNext();) {
            PixDto existingpix = (PixDto) iter.next();
            PatientID existingID = CommonUtils.mapPixDto2PatientID(existingpix);
            //delete pix if its domain is updatable and its ID is not among the new IDs
            _logMessage.addFine("checking to delete:" + existingID.toHL7String());
            // Example with updatable domains A and B, stored A:1 and B:2, incoming A:3: A:3 was
            // queued for insert; A:1 is deleted in both modes because domain A appears in the
            // incoming list; B:2 is deleted only when merging is off, since no incoming ID has
            // domain B.
            if (existingID.getDomainUniversalId() != null
                    && contains(updtatableDomains, existingID.getDomainUniversalId())
                    && !CommonUtils.containsID(new_patIDs, existingID)) {
                if (!_mergefields) {
                    // Skips a DTO already queued so DeletePixs does not receive it twice.
                    if (!to_delete.contains(existingpix)) {
                        to_delete.add(existingpix);
                    }
                    _logMessage.addFine("deleting:" + existingID.toHL7String());
                } else {
                    if (CommonUtils.containsDomain(new_patIDs, existingID)) {
                        if (!to_delete.contains(existingpix)) {
                            to_delete.add(existingpix);
                        }
                        _logMessage.addFine("deleting:" + existingID.toHL7String());
                    }
                }
            }
        }

        // Inserts run before deletes, and either step alone is enough to report a modification.
        if (to_add_or_update.length > 0) {
            modified = true;
            new InsertPixs(existingPK, to_add_or_update, _deviceConfig, _logMessage).execute();
        }

        if (to_delete.size() > 0) {
            modified = true;
            new DeletePixs(to_delete, _deviceConfig, _logMessage).execute();
        }
        System.out.println("[PIX] UpdatePatientIdentifiers: UpdatePatientIdentifiers:" + modified);
        return modified;
    }

    /**
     * Array entries are trimmed before comparison but the element is not; a null array or element
     * yields false, and the loop stops at the first match.
     */
    private boolean contains(String[] array, String element) {
        if (array == null || element == null) {
            return false;
        }
        boolean found = false;
        for (int i = 0; !found && i < array.length; i++) {
            if (array[i].trim().equals(element)) {
                found = true;
            }
        }
        return found;
    }
}
