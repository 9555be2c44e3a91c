/*
 * Records declared-same links between every patient of one key set and every patient of another,
 * storing each link in both directions. execute checks each combination with CheckDeclaredSame.
 * For pairs not yet recorded it inserts forward and reverse rows through insertDeclaredSame, each
 * on its own DtoConnect. It logs how many combinations were written, returns null and wraps any
 * exception in an ApplicationException.
 */
package com.melvitro.hl7.command.datamodel;

import ca.uhn.hl7v2.app.ApplicationException;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.pix.DeclaredSameDto;
import com.melvitro.dto.pix.DeclaredSameDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;

import java.util.Vector;

/**
 * This class asks for insertion of a declared same patient in the database.
 */
public class InsertDeclaredSame implements HL7CommandInterface {

    private ArchiveLogMessage _logMessage = null;
    private String[] _samePKs = null;
    private String[] _patientPKs = null;

    /**
     * Constructor
     * @param patientPKs
     * @param samePKs
     * @param logMessage
     */
    public InsertDeclaredSame(String[] patientPKs, String[] samePKs, ArchiveLogMessage logMessage) {
        _logMessage = logMessage;
        _samePKs = samePKs;
        _patientPKs = patientPKs;
    }

    @Override
    public Object execute() throws ApplicationException {
        // Counts combinations written, not rows: 2 keys against 2 keys with one pair already
        // recorded logs 3, while 6 rows are inserted.
        int inserted = 0;
        try {
            for (int i = 0; i < _patientPKs.length; i++) {
                for (int j = 0; j < _samePKs.length; j++) {

                    // Only the forward ordering is passed to the check; a pair found there skips
                    // both inserts and is logged instead of counted.
                    if (!(new CheckDeclaredSame(_patientPKs[i], _samePKs[j], _logMessage).execute())) {
                        insertDeclaredSame(_patientPKs[i], _samePKs[j]);
                        insertDeclaredSame(_samePKs[j], _patientPKs[i]);
                        inserted++;
                    } else {
                        _logMessage.addInfo("[PIX] InsertDeclaredSame: Patients already existing in the Declared Same table. Not inserted.");
                    }
                }
            }

            _logMessage.addInfo("[PIX] InsertDeclaredSame: Inserted " + inserted + " Declared Same (and reverse)");
            return null;
        } catch (Exception e) {
            ApplicationException eb = new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
    }

    /**
     * Inserts one row holding the two keys in argument order and returns the object
     * insertAndReturn yields. Errors propagate to execute, while errors raised when releasing the
     * connection are ignored.
     */
    private DeclaredSameDto insertDeclaredSame(String patientPK, String samePK) throws Exception {
        DtoConnect conn = new DtoConnect();
        try {
            conn.create();
            DeclaredSameDto dto = new DeclaredSameDto();
            dto.setFirstPatientPK(patientPK);
            dto.setSecondPatientPK(samePK);

            Vector<DeclaredSameDtoHandle> levels = new Vector<DeclaredSameDtoHandle>();
            levels.addElement(new DeclaredSameDtoHandle());
            return (DeclaredSameDto) conn.insertAndReturn(dto, levels);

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
