/*
 * Looks up the patients recorded as declared the same as one patient and returns their keys. The
 * constructor stores the patient key and log message; execute opens a connection, filters
 * declared-same records by that key, fetches all matches and copies each one's second patient key
 * in fetch order. Failures are logged as warnings and yield null, and the connection is removed
 * afterwards.
 */
package com.melvitro.hl7.command.datamodel;

import ca.uhn.hl7v2.app.ApplicationException;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.pix.DeclaredSameDto;
import com.melvitro.dto.pix.DeclaredSameDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class asks for the retrieval of a the declared same patients for a patient.
 */
public class RetrieveDelaredSame implements HL7CommandInterface {

    private String _patientPK = null;
    private ArchiveLogMessage _logMessage = null;

    /**
     * Constructor
     * @param patientPK
     * @param logMessage
     */
    public RetrieveDelaredSame(String patientPK, ArchiveLogMessage logMessage) {

        _patientPK = patientPK;
        _logMessage = logMessage;

    }

    @Override
    public String[] execute() throws ApplicationException {
        DtoConnect conn = new DtoConnect();
        try {
            // The connection is created before the fetcher uses it; the finally block removes it
            // again.
            conn.create(1);

            Filter result = new Filter();
            FilterElement el = result.createFetchResultAndRelation(new DeclaredSameDtoHandle());
            el.createANDFilterGroup(new FilterValue(1, "=", _patientPK));

            // all() returns a raw list, so each element is cast to DeclaredSameDto below.
            ArrayList sames = new DtoSqlFetcher(conn, result).all();
            _logMessage.addInfo("[PIX] RetrieveDelaredSame: Result.size:" + sames.size());

            // Sized to the result count so each record fills one slot; three matches fill slots 0
            // to 2 in iteration order.
            String[] to_ret = new String[sames.size()];

            if (sames.size() > 0) {
                int i = 0;
                Iterator iterator = sames.iterator();
                while (iterator.hasNext()) {
                    to_ret[i] = ((DeclaredSameDto) iterator.next()).getSecondPatientPK();
                    i++;
                }

                return to_ret;
            } else {
                // No match gives an empty array, so null means only that an error occurred.
                return new String[0];
            }
        } catch (Exception e) {
            /* if generating an exception in this command, it is logged as a warning but is not escalated higher because
             * the processing of the message should continue
             */
            _logMessage.addWarn("[PIX] RetrieveDelaredSame: Error during DeclaredSameDto Retrival", e);
            return null;
        } finally {
            // Errors from removing the connection are swallowed so they cannot replace the value
            // being returned.
            try {
                if (conn != null) {
                    conn.remove();
                }
            } catch (Exception e) {
            }
        }
    }
}
