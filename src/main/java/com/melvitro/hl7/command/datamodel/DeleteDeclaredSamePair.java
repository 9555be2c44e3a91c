/*
 * Removes the declared-same link between two patients, stored as two rows in opposite directions.
 * The filter ORs two AND groups, so both orderings of the keys are fetched. Only an exact count of
 * two leads to deletion by primary key; any other count always throws. Errors are wrapped in
 * ApplicationException with the original stack trace. The class does not declare
 * HL7CommandInterface, although its execute method has the same shape as in the command classes.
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
import com.melvitro.dto.pix.DeclaredSameDtoHandle;

import java.util.ArrayList;
import java.util.Vector;

public class DeleteDeclaredSamePair {
    
    //--------------------------------------------------------------------------
    private HL7Device _deviceConfig = null;
    private ArchiveLogMessage        _logMessage = null;
    private String _firstPatPk = null;
    private String _secondPatPk = null;

    
    public DeleteDeclaredSamePair(String firstPatPk, String secondPatPk, HL7Device deviceConfig, ArchiveLogMessage logMessage)
    { 
        _deviceConfig = deviceConfig;
        _logMessage = logMessage;
        _firstPatPk = firstPatPk;
        _secondPatPk = secondPatPk;

    }
    
    
    public Object execute() throws ApplicationException
    {
        DtoConnect conn = new DtoConnect();
        try
        {
            conn.create();
            
            Filter result = new Filter();
            DeclaredSameDtoHandle sameHandle = new DeclaredSameDtoHandle();
            FilterElement el = result.createFetchResultAndRelation(sameHandle);
            // match the pair in both directions
            FilterGroup fg = el.createORFilterGroup(new FilterValue(1,"=",_firstPatPk));
            fg.setANDValue(new FilterValue(2,"=",_secondPatPk));
            FilterGroup fg2 = el.createORFilterGroup(new FilterValue(1,"=",_secondPatPk));
            fg2.setANDValue(new FilterValue(2,"=",_firstPatPk));
            ArrayList dclSames = new DtoSqlFetcher(conn, result).all();
            // A null fetch result skips both the check and the delete, so execute returns null
            // without error.
            if (dclSames != null)
            {
                // Any count other than two, including zero, throws and becomes an
                // ApplicationException, so a lone one-directional row is never deleted here; rows
                // (A,B) and (B,A) give size 2 and both are deleted.
                if (dclSames.size() != 2)
                {
                    throw new Exception("[PIX] DeclaredSame-Pair not found");
                }
                else
                {
                    Vector levels = new Vector();
                    levels.addElement(sameHandle);
                    conn.deleteWithPks(dclSames, levels);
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
                // Release failures are printed rather than rethrown, so they cannot mask the
                // outcome of the try block.
                e_con.printStackTrace();
            }
        }
        return null;
    }
}
