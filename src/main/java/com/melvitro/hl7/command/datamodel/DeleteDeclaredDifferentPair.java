/*
 * Removes the declared-different link between two patients, stored as two rows, one in each
 * direction. The filter ORs two groups, each an AND of field 1 and field 2, so both the (first,
 * second) and (second, first) rows are fetched. Exactly two rows are deleted by primary key. Any
 * other count either throws or is silently skipped, depending on the throwex flag. Exceptions are
 * wrapped in ApplicationException with the original stack trace.
 */
package com.melvitro.hl7.command.datamodel;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.pix.DeclaredDifferentDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;

import java.util.ArrayList;
import java.util.Vector;

public class DeleteDeclaredDifferentPair implements  HL7CommandInterface {
    private HL7Device _deviceConfig = null;
    private ArchiveLogMessage        _logMessage = null;
    private String _firstPatPk = null;
    private String _secondPatPk = null;
    private boolean _throwex = true;

    public DeleteDeclaredDifferentPair(String firstPatPk, String secondPatPk, boolean throwex, HL7Device deviceConfig, ArchiveLogMessage logMessage)
    {
        _deviceConfig = deviceConfig;
        _logMessage = logMessage;
        _firstPatPk = firstPatPk;
        _secondPatPk = secondPatPk;
        _throwex = throwex;
    }

    @Override
    public Object execute() throws ApplicationException {
        DtoConnect conn = new DtoConnect();
        try
        {
            conn.create();

            Filter result = new Filter();
            DeclaredDifferentDtoHandle diffHandle = new DeclaredDifferentDtoHandle();
            FilterElement el = result.createFetchResultAndRelation(diffHandle);
            // match the pair in both directions
            FilterGroup fg = el.createORFilterGroup(new FilterValue(1,"=",_firstPatPk));
            // setANDValue adds a second condition to the same group, giving field 1 = first AND
            // field 2 = second.
            fg.setANDValue(new FilterValue(2,"=",_secondPatPk));
            FilterGroup fg2 = el.createORFilterGroup(new FilterValue(1,"=",_secondPatPk));
            fg2.setANDValue(new FilterValue(2,"=",_firstPatPk));

            ArrayList dclDiffs = new DtoSqlFetcher(conn, result).all();

            // A null fetch result skips both the count check and the delete, so execute returns
            // null without error.
            if (dclDiffs != null)
            {
                // Example: if only the (first, second) row exists, size is 1 and nothing is
                // deleted; with throwex true this throws and the catch below wraps it, and with
                // false execute returns null as if it had succeeded.
                if (dclDiffs.size() != 2)
                {
                    if(_throwex) throw new Exception("[PIX] DecalredDifferent-Pair not found");
                }
                else
                {
                    Vector levels = new Vector();
                    // Reuses the handle that built the filter as the single delete level.
                    levels.addElement(diffHandle);
                    conn.deleteWithPks(dclDiffs, levels);
                }
            }
        }
        catch (Exception e)
        {
            ApplicationException eb = new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;

        }
        finally
        {
            try{if (conn != null){conn.remove();}
            } catch (Exception e_con)
            {
                // A failure to release is printed to standard error and not rethrown, so it cannot
                // replace the return value or an exception from the try block.
                e_con.printStackTrace();
            }
        }
        return null;
    }
}
