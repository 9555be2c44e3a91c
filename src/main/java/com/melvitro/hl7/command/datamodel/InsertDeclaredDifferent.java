/*
 * Records that one patient is declared different from each of several others, storing every pair
 * in both directions. For each other key, execute asks CheckDeclaredDifferent whether the pair is
 * already recorded. If it is not, execute inserts the forward and reverse rows through
 * insertDeclaredDifferent, which opens and releases its own DtoConnect for each row. Pairs already
 * present are skipped with an info log, and any exception becomes an ApplicationException.
 */
package com.melvitro.hl7.command.datamodel;

import ca.uhn.hl7v2.app.ApplicationException;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.pix.DeclaredDifferentDto;
import com.melvitro.dto.pix.DeclaredDifferentDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;

import java.util.Vector;

/**
 * This class asks for insertion of a declared different patient in the database.
 */
public class InsertDeclaredDifferent implements HL7CommandInterface {

    private ArchiveLogMessage _logMessage = null;
    private String[] _differentPKs = null;
    private String _patientPK = null;

    /**
     * Constructor
     * @param patientPK
     * @param differentPKs
     * @param logMessage
     */
    public InsertDeclaredDifferent(String patientPK, String[] differentPKs, ArchiveLogMessage logMessage) {
        _logMessage = logMessage;
        _differentPKs = differentPKs;
        _patientPK = patientPK;
    }

    @Override
    public Object execute() throws ApplicationException {
        try {
            // A null key array throws on the length read; the exception is caught below and
            // wrapped like any database failure.
            for (int i = 0; i < _differentPKs.length; i++) {
                // The check runs before either insert and only receives the patient-then-different
                // ordering, so a pair found there gets neither row written again.
                if (!(new CheckDeclaredDifferent(_patientPK, _differentPKs[i], _logMessage).execute())) {
                    insertDeclaredDifferent(_patientPK, _differentPKs[i]);
                    insertDeclaredDifferent(_differentPKs[i], _patientPK);
                } else {
                    _logMessage.addInfo("[PIX] InsertDeclaredDifferent: Patients already existing in the Declared Different table. Not inserted.");
                }
            }

            // The figure logged is the length of the input array.
            _logMessage.addInfo("[PIX] InsertDeclaredDifferent: Inserted " + _differentPKs.length + " Declared Different (and reverse)");
            return null;
        } catch (Exception e) {
            ApplicationException eb = new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
    }

    /**
     * Builds a DeclaredDifferentDto holding the two keys in argument order and writes it with
     * insertAndReturn, returning what that call yields. execute ignores that value; errors
     * propagate to it, and connection-release errors are dropped.
     */
    private DeclaredDifferentDto insertDeclaredDifferent(String patientPK, String differentPK) throws Exception {
        DtoConnect conn = new DtoConnect();

        try {
            conn.create();
            DeclaredDifferentDto dto = new DeclaredDifferentDto();
            dto.setFirstPatientPK(patientPK);
            dto.setSecondPatientPK(differentPK);

            Vector<DeclaredDifferentDtoHandle> levels = new Vector<DeclaredDifferentDtoHandle>();
            levels.addElement(new DeclaredDifferentDtoHandle());
            return (DeclaredDifferentDto) conn.insertAndReturn(dto, levels);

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
