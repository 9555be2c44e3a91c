/*
 * Deletes a caller-supplied list of PIX records by their primary keys in one deleteWithPks call,
 * with the PIX handle as the only level. The count is logged before the delete. Errors are wrapped
 * in ApplicationException with the original stack trace, the connection is released in finally,
 * and execute returns null.
 */
package com.melvitro.hl7.command.datamodel;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;

import java.util.ArrayList;
import java.util.Vector;

public class DeletePixs implements HL7CommandInterface
{
    //--------------------------------------------------------------------------
    private HL7Device _deviceConfig = null;
    private ArchiveLogMessage        _logMessage = null;
    private ArrayList<PixDto> _pixs = null;
    
    public DeletePixs(ArrayList<PixDto> pixs, HL7Device deviceConfig, ArchiveLogMessage logMessage)
    {
        _deviceConfig = deviceConfig;
        _logMessage = logMessage;
        _pixs = pixs;
    }
    
    public Object execute() throws ApplicationException
    {
        DtoConnect conn = new DtoConnect();
        try
        {
            conn.create();
            
            Vector levels = new Vector();
            levels.addElement(new PixDtoHandle());
            
            // _pixs.size() is read inside the try, so a null list raises an exception that is
            // wrapped like any other failure; an empty list still reaches deleteWithPks.
            _logMessage.addFine("[PIX] Deleting nr. "+_pixs.size()+" Pixs...");
            conn.deleteWithPks(_pixs,levels);
        }
        catch (Exception e)
        {
            ApplicationException eb = new ApplicationException(e);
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
