/*
 * Writes one patient record through a fresh DtoConnect: execute creates the connection, updates
 * the stored row matching the DTO's key with a single PixPatientDtoHandle level, and releases the
 * connection in a finally block whatever the outcome.
 */
package com.melvitro.hl7.command.datamodel;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pix.PixPatientDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;

import java.util.Vector;

public class UpdatePatient implements HL7CommandInterface {

    private PixPatientDto _patient = null;
    private HL7Device _deviceConfig = null;
    private ArchiveLogMessage _logMessage = null;

    public UpdatePatient(
            PixPatientDto patient,
            HL7Device deviceConfig,
            ArchiveLogMessage logMessage) {
        _patient = patient;
        _deviceConfig = deviceConfig;
        _logMessage = logMessage;
    }

    /**
     * Returns null on success, so callers learn nothing about whether the stored values changed;
     * any failure comes back as an ApplicationException.
     */
    @Override
    public Object execute() throws ApplicationException {
        DtoConnect conn = new DtoConnect();
        try {
            conn.create();
            Vector levels = new Vector();
            levels.addElement(new PixPatientDtoHandle());
            conn.updateWithPk(_patient, levels);
            return null;
        } catch (Exception e) {
            // The wrapper copies the original stack trace so logs point at the failing DTO call
            // rather than at this line.
            ApplicationException eb = new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        } finally {
            // Errors from remove are ignored so they cannot replace the result or the exception
            // already being thrown.
            try {
                if (conn != null) {
                    conn.remove();
                }
            } catch (Exception e) {
            }
        }
    }
}
