/*
 * Checks whether a potential-duplicate row links two patient keys, with the first key on filter
 * field 1 and the second on field 2. execute returns true when the fetch yields at least one row
 * and false when either key is null or nothing matches. On any exception it logs a warning and
 * returns null instead of throwing. A connection is opened for each call and released in finally.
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
import com.melvitro.dto.pix.PotentialDuplicateDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;

import java.util.ArrayList;

public class CheckPotentialDuplicate implements HL7CommandInterface
{
    //--------------------------------------------------------------------------
    private ArchiveLogMessage        _logMessage = null;
    private String _patientPK1 = null;
    private String _patientPK2 = null;
    //--------------------------------------------------------------------------
    public CheckPotentialDuplicate(String patientPK1, String patientPK2, ArchiveLogMessage logMessage)
    {
        _logMessage = logMessage;
        _patientPK1 = patientPK1;
        _patientPK2 = patientPK2;
    }
    //--------------------------------------------------------------------------
    public Boolean execute() throws ApplicationException
    {
        DtoConnect conn = new DtoConnect();
        try
        {
            // Returns before the connection is created, but the finally block still calls remove
            // and swallows any exception it raises.
            if(_patientPK1 == null || _patientPK2 == null){
                return false;
                
            }
            
            conn.create(1);
            
            Filter result = new Filter();
            FilterElement el = result.createFetchResultAndRelation(new PotentialDuplicateDtoHandle());
            // Both conditions are AND groups, so a row matches only when field 1 equals the first
            // key and field 2 the second; the reversed order is not part of this query.
            el.createANDFilterGroup(new FilterValue(1,"=",_patientPK1));
            el.createANDFilterGroup(new FilterValue(2,"=",_patientPK2));
            ArrayList<DeclaredSameDto> dd = new DtoSqlFetcher(conn, result).all();
            
            // Guards against a null result as well as an empty list; for example, one fetched row
            // gives true.
            boolean exists = dd != null && dd.size() > 0;
            
            _logMessage.addFine("[PIX] CheckPotentialDuplicate("+_patientPK1+","+_patientPK2+"):"+exists);
            
            return exists;
        }
        catch (Exception e)
        {
            _logMessage.addWarn("[PIX] Error during CheckPotentialDuplicate",e);
            // Callers must handle three outcomes: true, false, or null meaning the check itself
            // failed.
            return null;
        }
        finally
        {
            try{if (conn != null){conn.remove();}} catch (Exception dont){}
        }
    }
    //--------------------------------------------------------------------------
}
