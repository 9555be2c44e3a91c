/*
 * Removes potential-duplicate rows that link any patient of one key set to any patient of a second
 * set, checking both orderings of each pair. execute walks every combination of the two arrays and
 * calls deletePotentialDuplicate twice per combination with the keys swapped. Each of those calls
 * opens, uses and releases its own DtoConnect. execute then logs a count, returns null and turns
 * any exception into an ApplicationException.
 */
package com.melvitro.hl7.command.datamodel;

import ca.uhn.hl7v2.app.ApplicationException;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.pix.PotentialDuplicateDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;

import java.util.ArrayList;
import java.util.Vector;

/**
 * This class allows to delete Potential Duplicates between two sets of patients. All
 * Potential Duplicates pairing a patient of one set with a patient of the other set
 * are deleted in the Archive, in both directions
 *
 */
public class DeletePotentialDuplicatesGroups implements HL7CommandInterface {

    private ArchiveLogMessage _logMessage = null;
    private String[] _patientPKs2 = null;
    private String[] _patientPKs1 = null;

    /**
     * Constructor
     * @param patientPKs1
     * @param patientPKs2
     * @param logMessage
     */
    public DeletePotentialDuplicatesGroups(String[] patientPKs1, String[] patientPKs2, ArchiveLogMessage logMessage) {
        _logMessage = logMessage;
        _patientPKs2 = patientPKs2;
        _patientPKs1 = patientPKs1;
    }

    @Override
    public Object execute() throws ApplicationException {


        // Counts key combinations processed, one per (i, j) pair: with 2 keys in the first set and
        // 3 in the second, the message reports 6 while 12 lookups run.
        int deleted = 0;
        try {

            // If either array is empty the inner body never runs, so nothing is looked up and 0 is
            // logged; a null array throws here and is wrapped below.
            for (int i = 0; i < _patientPKs1.length; i++) {
                for (int j = 0; j < _patientPKs2.length; j++) {
                    deletePotentialDuplicate(_patientPKs1[i], _patientPKs2[j]);
                    deletePotentialDuplicate(_patientPKs2[j], _patientPKs1[i]);
                    deleted++;
                }
            }

            _logMessage.addInfo("[PIX] Deleted " + deleted + " Potential Duplicates (and reverse)");

            return null;
        } catch (Exception e) {
            ApplicationException eb = new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
    }

    /**
     * Fetches the rows whose two filter criteria equal patientPK1 and patientPK2 in that order and
     * deletes them by key; swapping the arguments reaches the reverse rows. Exceptions are
     * rethrown unchanged for execute to wrap, and a failure to release the connection is ignored.
     */
    private void deletePotentialDuplicate(String patientPK1, String patientPK2) throws Exception {

        DtoConnect conn = new DtoConnect();
        try {

            conn.create();

            Filter result = new Filter();
            FilterElement el = result.createFetchResultAndRelation(new PotentialDuplicateDtoHandle());
            el.createANDFilterGroup(new FilterValue(1, "=", patientPK1));
            el.createANDFilterGroup(new FilterValue(2, "=", patientPK2));

            ArrayList dups = new DtoSqlFetcher(conn, result).all();
            if ((dups != null) && (dups.size() > 0)) {
                Vector levels = new Vector();
                levels.addElement(new PotentialDuplicateDtoHandle());
                conn.deleteWithPks(dups, levels);
            }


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
