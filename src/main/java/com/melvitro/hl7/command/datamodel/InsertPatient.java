/*
 * Turns the patient in an incoming HL7 message into a new PIX patient row and returns the stored
 * object. execute locates the MSH and PID segments and maps them to a PixPatientDto through
 * HL72DTO. It fills in defaults, then insertPatient gives the patient a freshly generated key and
 * writes it on its own DtoConnect. The returned DTO carries that key, so the caller learns the new
 * patient's identity. Every failure, whether from HL7 parsing, I/O, naming lookup or the database,
 * is rethrown as an ApplicationException with the original stack trace.
 */
package com.melvitro.hl7.command.datamodel;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pix.PixPatientDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;
import com.melvitro.hl7.mapping.HL72DTO;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.naming.NamingException;

/**
 * This class asks for the insertion of a patient in the database.
 *
 */
public class InsertPatient implements HL7CommandInterface {

    private Message _message = null;
    private HL7Device _deviceConfig = null;
    private ArchiveLogMessage _logMessage = null;

    /**
     * Constructor
     * @param message
     * @param deviceConfig
     * @param logMessage
     */
    public InsertPatient(Message message, HL7Device deviceConfig, ArchiveLogMessage logMessage) {
        _message = message;
        _deviceConfig = deviceConfig;
        _logMessage = logMessage;
    }

    @Override
    public PixPatientDto execute() throws ApplicationException {
        try {
            SegmentFinder finder = new SegmentFinder(_message);

            // Index 0 selects the first occurrence of each segment, so any further PID segment in
            // the message is not read.
            Segment msh = (Segment) finder.findSegment("MSH", 0);
            Segment pid = (Segment) finder.findSegment("PID", 0);

            PixPatientDto incoming = HL72DTO.mapPID2PixPatient(msh, pid);

            // A mapped record without a last-update time gets the current time, so the row written
            // below always has one.
            if (incoming.getLastUpdtateTime() == null) {
                incoming.setLastUpdtateTime(new Date());
            }

            // Every patient inserted through this command is marked dominant, whatever the message
            // contained.
            incoming.setDominant(true);

            _logMessage.addInfo("[PIX] InsertPatient: Inserting PixPatient:" + incoming.getFamilyName());

            String patPk = insertPatient(incoming);
            incoming.setPk(patPk);

            _logMessage.addInfo("[PIX] InsertPatient: ...inserted (" + patPk + ")");
            // Only the family name and the key go to the info level; the full DTO dump is written
            // at the fine level.
            _logMessage.addFine(incoming.toStringDto(true, true));

            return incoming;

        } catch (HL7Exception e) {
            ApplicationException eb = new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        } catch (IOException e) {
            ApplicationException eb = new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        } catch (NamingException e) {
            ApplicationException eb = new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        } catch (Exception e) {
            ApplicationException eb = new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
    }

    /**
     * Generates a GUID as the primary key and sets it on the patient before inserting, so the
     * stored row and the returned key match. If the insert fails, the exception propagates and no
     * key is returned; the connection is released in finally either way.
     */
    private String insertPatient(PixPatientDto patient) throws Exception {
        DtoConnect conn = new DtoConnect();

        try {
            conn.create();
            String newPk = Utilities.generateGUID(new Object());
            patient.setPk(newPk);

            Vector levels = new Vector();
            levels.addElement(new PixPatientDtoHandle());

            conn.insert(patient, levels);

            return newPk;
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
