/*
 * Looks up the assigning-authority domain of an HL7 patient identifier, then updates the stored
 * record or inserts a new one, and returns the domain key. execute builds an IdentityDomainDto
 * from the PatientID's domain fields with the source fields cleared. It queries by key when one is
 * given, or else by namespace and/or universal id joined with AND, and then compares the result
 * with the first match. The connection is opened inside execute and released in the finally block
 * whatever the outcome. Any failure is rethrown as ApplicationException carrying the original
 * stack trace.
 */
package com.melvitro.hl7.command.datamodel;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.IdentityDomainDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;
import com.melvitro.hl7.util.PatientID;

import java.util.ArrayList;
import java.util.Vector;

public class UpdateIdentityDomain implements HL7CommandInterface {

    private PatientID _domain = null;
    private boolean _fillPixAndDomains;
    private HL7Device _deviceConfig = null;
    private ArchiveLogMessage _logMessage = null;

    public UpdateIdentityDomain(
            PatientID domain,
            HL7Device deviceConfig,
            ArchiveLogMessage logMessage) {
        _domain = domain;
        _deviceConfig = deviceConfig;
        _logMessage = logMessage;
    }

    /**
     * returns domain Pk or null if not inserted or found
     */
    @Override
    public String execute() throws ApplicationException {
        DtoConnect conn = new DtoConnect();
        try {
            //fill obj to insert/compare
            IdentityDomainDto new_dto = new IdentityDomainDto();
            new_dto.setPk(_domain.getDomainPk());
            new_dto.setAuthNamespaceID(_domain.getDomainNamespaceId());
            new_dto.setAuthUniversalID(_domain.getDomainUniversalId());
            new_dto.setAuthUniversalIDType(_domain.getDomainUniversalIdType());
            new_dto.setSourceNamespaceID(null);
            new_dto.setSourceUniversalID(null);
            new_dto.setSourceUniversalIDType(null);
            // The domain is skipped and null returned whenever both namespace and universal id are
            // missing, even if a key was supplied.
            if (new_dto.getAuthNamespaceID() == null
                    && new_dto.getAuthUniversalID() == null) {
                _logMessage.addInfo("[PIX] UpdateIdentityDomain: Domain null, skipped:" + print(new_dto));
                return null;
            }
            conn.create(2);
            Vector levels = new Vector();
            levels.addElement(new IdentityDomainDtoHandle());
            Filter result = new Filter();
            FilterElement el = result.createFetchResultAndRelation(new IdentityDomainDtoHandle());
            // A supplied key takes precedence, so the namespace and universal id are then not used
            // as criteria at all.
            if (new_dto.getPk() != null) {
                //query by Pk
                _logMessage.addFine("[PIX] UpdateIdentityDomain: query parameter Pk:" + new_dto.getPk());
                el.createANDFilterGroup(new FilterValue(
                        0, "=",
                        new_dto.getPk()));
            } else {
                //query by getAuthNamespaceID or getAuthUniversalID
                if (new_dto.getAuthNamespaceID() != null) {
                    _logMessage.addFine("[PIX] UpdateIdentityDomain: query parameter AuthNamespaceID:" + new_dto.getAuthNamespaceID());
                    el.createANDFilterGroup(new FilterValue(
                            1, "=",
                            new_dto.getAuthNamespaceID()));
                }
                if (new_dto.getAuthUniversalID() != null) {
                    _logMessage.addFine("[PIX] UpdateIdentityDomain: query parameter AuthUniversalID:" + new_dto.getAuthUniversalID());
                    el.createANDFilterGroup(new FilterValue(
                            2, "=",
                            new_dto.getAuthUniversalID()));
                }
            }
            ArrayList domains = new DtoSqlFetcher(conn, result).all();
            _logMessage.addFine("[PIX] UpdateIdentityDomain: found domains:" + domains.size());
            if (domains.size() > 0) { //found, try to update
                // When several domains satisfy the filter, only the first returned is compared and
                // updated.
                IdentityDomainDto old_dto = (IdentityDomainDto) domains.iterator().next();
                //try to update IdentityDomain record

                //compare
                String new_dto_PK = new_dto.getPk();
                String old_dto_PK = old_dto.getPk();

                // Keys are cleared before equalsDto so that a record found by name, but sent with
                // a different key or none, is compared on field values alone. They are restored
                // only when an update follows. The stored key is returned from the saved local
                // copy, so it is correct even when keys stay cleared.
                old_dto.setPk(null);
                new_dto.setPk(null);

                if (!old_dto.equalsDto(new_dto)) {
                    old_dto.setPk(old_dto_PK);
                    new_dto.setPk(new_dto_PK);

                    //merge
                    old_dto.mergeValues(new_dto, true);

                    _logMessage.addInfo("[PIX] UpdateIdentityDomain: Updating Domain:" + print(new_dto));
                    // The write targets the stored record's key, not the key carried in the
                    // message.
                    conn.updateWithPk(old_dto, levels);
                    _logMessage.addInfo("[PIX] UpdateIdentityDomain: ...updated");
                    _logMessage.addFinest(new_dto.toStringDto(true, true));
                }

                return old_dto_PK;
            } else { //not found, try to insert
                // A generated GUID becomes the new key unless the message supplied one, so the
                // inserted record has a key to return.
                if (new_dto.getPk() == null) {
                    new_dto.setDtoValueFast(0, Utilities.
                            generateGUID(new Object()));
                }
                _logMessage.addInfo("[PIX] UpdateIdentityDomain: inserting Domain:" + print(new_dto));
                conn.insert(new_dto, levels);
                _logMessage.addInfo("[PIX] UpdateIdentityDomain: ...inserted");
                _logMessage.addFinest(new_dto.toStringDto(true, true));
                return new_dto.getPk();
            }
        } catch (Exception e) {
            // Copying the stack trace keeps logs pointing at the failing call rather than at this
            // rethrow.
            ApplicationException eb = new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        } finally {
            // Errors while releasing the connection are swallowed so they cannot replace the
            // returned key or the exception already in flight.
            try {
                if (conn != null) {
                    conn.remove();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Renders the authority as namespace^universalId^type, with empty text for null parts, for log
     * lines; e.g. namespace "A", no universal id and type "ISO" gives "A^^ISO".
     */
    private String print(IdentityDomainDto dto) {
        String domain = (dto.getAuthNamespaceID() != null ? dto.getAuthNamespaceID() : "")
                + "^" + (dto.getAuthUniversalID() != null ? dto.getAuthUniversalID() : "")
                + "^" + (dto.getAuthUniversalIDType() != null ? dto.getAuthUniversalIDType() : "");
        return domain;
    }
}
