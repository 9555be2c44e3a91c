/*
 * Deletes one patient record by key, optionally together with its PIX entries. It first loads the
 * patient through RetrievePatient. When none is found it logs a warning and returns. Otherwise it
 * deletes that record by primary key with a level list holding the patient handle and, when
 * deletePixs is set, the PIX handle too. Deletion errors are wrapped in ApplicationException;
 * execute returns null in every case.
 */
package com.melvitro.hl7.command.datamodel;

import ca.uhn.hl7v2.app.ApplicationException;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.pix.PixDtoHandle;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pix.PixPatientDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;

import java.util.Vector;

public class DeletePatient implements HL7CommandInterface
{
    //--------------------------------------------------------------------------
    private ArchiveLogMessage        _logMessage = null;
    
    private String _patientPK = null;
    
    private boolean _deletePixs = false;
    //--------------------------------------------------------------------------
    public DeletePatient(String patientPK, boolean deletePixs, ArchiveLogMessage logMessage)
    {
        _logMessage = logMessage;
        _patientPK = patientPK;
        _deletePixs = deletePixs;
    }
    //--------------------------------------------------------------------------
    public Object execute() throws ApplicationException
    {
        // The lookup runs outside the try block, so its exceptions reach the caller unwrapped, and
        // a missing patient never opens a connection.
        PixPatientDto to_delete = new RetrievePatient(_patientPK,true,_logMessage).execute();
        if (to_delete == null)
        {
            // A missing patient is only logged as a warning and is not treated as an error.
            _logMessage.addWarn("Patient to delete is not existing:"+_patientPK);
        }
        else
        {
            DtoConnect conn = new DtoConnect();
            try
            {
                conn.create();
              
                Vector levels = new Vector();
                levels.addElement(new PixPatientDtoHandle());
                // Levels are ordered with the patient handle first, then the PIX handle when
                // requested.
                if(_deletePixs)
                {
                    levels.addElement(new PixDtoHandle());
                }
                
                // deleteWithPk takes the retrieved DTO itself, so the key used comes from the
                // loaded record rather than from _patientPK directly.
                conn.deleteWithPk(to_delete,levels);
                
                _logMessage.addFine("Deleted Patient:"+_patientPK);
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
        }
        return null;
    }
}
