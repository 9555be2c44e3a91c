/*
 * Stores a set of patient identifiers for one patient, each tied to its identity domain. For every
 * PatientID, execute first runs UpdateIdentityDomain to obtain the domain key and writes that key
 * back into the PatientID. It then inserts a PixDto row through insertPix unless the identifier
 * reports itself invalid. Each insert opens and releases its own DtoConnect. Skipped identifiers
 * are logged, and any exception stops the loop and is rethrown as an ApplicationException.
 */
package com.melvitro.hl7.command.datamodel;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;
import com.melvitro.hl7.util.PatientID;

import java.util.Vector;

/**
 * This class asks for insertion of pixs in the database. Associated identity domains that
 * are not already present in the database are also inserted.
 *
 */
public class InsertPixs implements HL7CommandInterface {

    private HL7Device _deviceConfig = null;
    private ArchiveLogMessage _logMessage = null;
    private PatientID[] _ids = null;
    private String _patientPK = null;

    /**
     * Constructor
     * @param patientPK
     * @param ids
     * @param deviceConfig
     * @param logMessage
     */
    public InsertPixs(String patientPK, PatientID[] ids, HL7Device deviceConfig, ArchiveLogMessage logMessage) {
        _deviceConfig = deviceConfig;
        _logMessage = logMessage;
        _ids = ids;
        _patientPK = patientPK;
    }

    @Override
    public Object execute() throws ApplicationException {
        try {
            int inserted = 0;

            for (int i = 0; i < _ids.length; i++) {

                // The domain lookup runs before validity is tested, so it happens even for an
                // identifier that is then skipped.
                String domainPK = new UpdateIdentityDomain(_ids[i], _deviceConfig, _logMessage).execute();

                // The PatientID objects are changed in place, so the caller's array afterwards
                // carries the resolved domain keys.
                _ids[i].setDomainPk(domainPK);

                // Validity is tested after the domain key is set; per the log text, a missing ID
                // or domain leads to a skip instead of an insert.
                if (!_ids[i].isValid()) {
                    _logMessage.addInfo("[PIX] InsertPixs: ID or domain null. Skipped:" + _ids[i].toHL7String());
                } else {
                    long start = System.currentTimeMillis();
                    _logMessage.addInfo("[PIX] InsertPixs: Inserting pix:" + _ids[i].toHL7String());

                    PixDto pix = insertPix(_patientPK, _ids[i].getDomainPk(), _ids[i].getId(), _ids[i].getIdType());

                    inserted++;
                    _logMessage.addFinest(pix.toStringDto(true, true));
                }
            }

            return null;
        } catch (Exception e) {
            ApplicationException eb = new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
    }

    /**
     * Writes one row linking the patient key to the domain key, identifier value and identifier
     * type. It returns the object from insertAndReturn, which execute dumps at the finest log
     * level.
     */
    private PixDto insertPix(String patientPK, String domainPK, String patientID, String idType) throws Exception {
        DtoConnect conn = new DtoConnect();

        try {
            conn.create();
            PixDto dto = new PixDto();
            dto.setPatientPK(patientPK);
            dto.setDomainID(domainPK);
            dto.setPatientID(patientID);
            dto.setPatientIDType(idType);

            Vector<PixDtoHandle> levels = new Vector<PixDtoHandle>();
            levels.addElement(new PixDtoHandle());
            return (PixDto) conn.insertAndReturn(dto, levels);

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
