/*
 * Deletes every declared-different row in which the given patient key appears on either side. It
 * fetches those rows with two OR filter groups on fields 1 and 2 and, if any exist, deletes them
 * by primary key. Any exception is wrapped in an ApplicationException that keeps the original
 * stack trace, and the connection is released in finally. execute returns null on success.
 */
package com.melvitro.hl7.command.datamodel;

import ca.uhn.hl7v2.app.ApplicationException;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.pix.DeclaredDifferentDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;

import java.util.ArrayList;
import java.util.Vector;

public class DeleteDeclaredDifferent implements HL7CommandInterface
{
    //--------------------------------------------------------------------------
    private ArchiveLogMessage        _logMessage = null;
    
    private String _patientPK = null;
    
    //--------------------------------------------------------------------------
    public DeleteDeclaredDifferent(String patientPK, ArchiveLogMessage logMessage)
    {
        _logMessage = logMessage;
        _patientPK = patientPK;
    }
    //--------------------------------------------------------------------------
    public Object execute() throws ApplicationException
    {
        DtoConnect conn = new DtoConnect();
        try
        {
            conn.create();
            Filter result = new Filter();
            FilterElement el = result.createFetchResultAndRelation(new DeclaredDifferentDtoHandle());
            // The OR groups let a row qualify when the key is in field 1 or in field 2, so a row
            // (A,B) is removed when deleting for either A or B.
            el.createORFilterGroup(new FilterValue(1,"=",_patientPK));
            el.createORFilterGroup(new FilterValue(2,"=",_patientPK));
            ArrayList dds = new DtoSqlFetcher(conn, result).all();
            // With no matching rows nothing is deleted and the call still succeeds.
            if (dds != null && dds.size() > 0)
            {
            	// deleteWithPks receives the handles to act on as a level list; here only the
            	// declared-different handle is given.
            	Vector levels = new Vector();
            	levels.addElement(new DeclaredDifferentDtoHandle());
            	conn.deleteWithPks(dds, levels);
            }
        }
        catch (Exception e)
        {
            ApplicationException eb = new ApplicationException(e);
            // Copying the stack trace makes the wrapper report where the original failure happened
            // rather than this catch block.
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
        finally
        {
            try{if (conn != null){conn.remove();}} catch (Exception dont){}
        }
        return null;
    }
}
