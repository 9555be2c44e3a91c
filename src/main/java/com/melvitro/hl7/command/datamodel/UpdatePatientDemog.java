/*
 * Reconciles a stored patient's demographics with an incoming copy and writes the result. execute
 * compares the two DTOs, then either merges incoming values into the stored one or replaces it
 * while keeping the stored key; when they match, only the incoming last-update time is copied. In
 * every path the record is marked dominant and written through updatePatient, which runs the same
 * connect, update-by-key and release sequence as the standalone update command, and the outcome is
 * logged.
 */
package com.melvitro.hl7.command.datamodel;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pix.PixPatientDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;

import java.util.Date;
import java.util.Vector;

public class UpdatePatientDemog implements HL7CommandInterface {

    private PixPatientDto _incoming = null;
    private PixPatientDto _existing = null;
    private HL7Device _deviceConfig = null;
    private ArchiveLogMessage _logMessage = null;
    private boolean _mergefields = true;

    public UpdatePatientDemog(
            PixPatientDto existing,
            PixPatientDto incoming,
            boolean mergefields,
            HL7Device deviceConfig,
            ArchiveLogMessage logMessage) {
        _incoming = incoming;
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
        boolean modified = false;
        try {

            //compare demog
            PixPatientDto not_compare = new PixPatientDto();

            // Only the key, dominant flag and last-update time are set on this template, which
            // equalsDto receives next to the stored record.
            not_compare.setPk("_");
            not_compare.setDominant(false);
            not_compare.setLastUpdtateTime(new Date());

            if (!_incoming.equalsDto(_existing, not_compare)) {
                if (_mergefields) {
                    _existing.mergeValues(_incoming, true);
                    modified = true;
                } else {
                    // Keeps the stored key because the incoming DTO takes the place of the stored
                    // one and updateWithPk finds the row by that key; the incoming object itself
                    // is mutated here.
                    String pk = _existing.getPk();
                    _existing = _incoming;
                    _existing.setPk(pk);
                    modified = true;
                }
                _existing.setDominant(true);
                updatePatient(_existing);
            } else { //update timestamp
                _existing.setLastUpdtateTime(_incoming.getLastUpdtateTime());
                _existing.setDominant(true);
                updatePatient(_existing);
            }

            _logMessage.addInfo("[PIX] UpdatePatientDemog: PixPatient updated:" + _existing.getPk());
            _logMessage.addFine(_existing.toStringDto(false, false));

            return new Boolean(modified);
        } catch (Exception e) {
            System.out.println(e);
            ApplicationException eb = new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
    }

    /**
     * Rethrows failures unchanged for execute to wrap; errors while releasing the connection are
     * ignored.
     */
    private void updatePatient(PixPatientDto patient) throws Exception {
        DtoConnect conn = new DtoConnect();
        try {
            conn.create();
            Vector levels = new Vector();
            levels.addElement(new PixPatientDtoHandle());
            conn.updateWithPk(patient, levels);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (conn != null) {
                    conn.remove();
                }
            } catch (Exception e) {
            }
        }
    }
}
