/*
 * Deletes every potential-duplicate row that involves one patient, whichever side of the pair that
 * patient is on. execute opens one DtoConnect, fetches the matching rows through a Filter on
 * PotentialDuplicateDtoHandle and deletes them by key. It always returns null, rethrows any
 * failure as an HL7 ApplicationException and releases the connection in finally.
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
 * This class allows to delete Potential Duplicates for a patient. All
 * Potential Duplicates corresponding to the patient are deleted in the Archive
 *
 */
public class DeletePotentialDuplicates implements HL7CommandInterface {

    private ArchiveLogMessage _logMessage = null;
    private String _patientPK = null;

    /**
     * Constructor
     * @param patientPK
     * @param logMessage
     */
    public DeletePotentialDuplicates(String patientPK, ArchiveLogMessage logMessage) {
        _logMessage = logMessage;
        this._patientPK = patientPK;
    }

    @Override
    public Object execute() throws ApplicationException {

        DtoConnect conn = new DtoConnect();
        try {

            conn.create();

            Filter result = new Filter();
            FilterElement el = result.createFetchResultAndRelation(new PotentialDuplicateDtoHandle());
            // the patient may appear on either side of the duplicate pair
            el.createORFilterGroup(new FilterValue(1, "=", _patientPK));
            el.createORFilterGroup(new FilterValue(2, "=", _patientPK));

            ArrayList dups = new DtoSqlFetcher(conn, result).all();

            // A null or empty fetch result skips the delete, so a patient with no potential
            // duplicates is a no-op rather than an error.
            if ((dups != null) && (dups.size() > 0)) {
                Vector levels = new Vector();
                levels.addElement(new PotentialDuplicateDtoHandle());

                conn.deleteWithPks(dups, levels);
            }

            return null;
        } catch (Exception e) {
            // The wrapper keeps the cause and copies its stack trace, so callers see where the
            // failure arose rather than this rethrow.
            ApplicationException eb = new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        } finally {
            try {
                if (conn != null) {
                    // Errors while releasing the connection are swallowed so they cannot replace
                    // the return value or an exception already in flight.
                    conn.remove();
                }
            } catch (Exception e) {
            }
        }
    }
}
