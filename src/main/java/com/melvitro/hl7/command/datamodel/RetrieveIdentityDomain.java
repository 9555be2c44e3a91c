/*
 * Looks up the identity domains that match the namespace id and universal id of a PatientID and
 * returns them as an array, or null when none match. Each id that is not null adds an equality
 * condition; the conditions are ANDed, so with both ids null every identity domain is returned.
 * Any failure is logged and rethrown as an ApplicationException, and the connection is released in
 * finally.
 */
package com.melvitro.hl7.command.datamodel;

import ca.uhn.hl7v2.app.ApplicationException;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.IdentityDomainDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;
import com.melvitro.hl7.util.PatientID;

import java.util.Collection;
import java.util.Iterator;

public class RetrieveIdentityDomain implements HL7CommandInterface {

	/**
	 * Supplies the namespace and universal ids used as filter values.
	 */
	private PatientID _domain = null;

	private boolean _fillPixAndDomains;

	private ArchiveLogMessage _logMessage = null;

	public RetrieveIdentityDomain(PatientID domain, ArchiveLogMessage logMessage) {
		_domain = domain;
		_logMessage = logMessage;
	}

	@Override
	public IdentityDomainDto[] execute() throws ApplicationException {

		DtoConnect connect = new DtoConnect();

		try {
			connect.create(1);

			Filter f = new Filter();
			FilterElement el = f.createFetchResultAndRelation(new IdentityDomainDtoHandle());
			// A null id adds no condition, so domains are not filtered on that field.
			if (_domain.getDomainNamespaceId() != null) {
				FilterValue fv = new FilterValue(1, "=",
						_domain.getDomainNamespaceId());
				fv.setNotUpper();
				el.createANDFilterGroup(fv);
			}
			if (_domain.getDomainUniversalId() != null) {
				FilterValue fv = new FilterValue(2, "=",
						_domain.getDomainUniversalId());
				fv.setNotUpper();
				el.createANDFilterGroup(fv);
			}

			// All matching rows are read in one fetch before the array is built.
			Collection result = new DtoSqlFetcher(connect, f).all();
			_logMessage.addFine("[PIX] RetrieveIdentityDomain: result.size:" + result.size());

			if (result.size() > 0) {
				// The array is sized from the collection, so every element is filled by the loop
				// below.
				IdentityDomainDto to_return[] = new IdentityDomainDto[result.size()];
				int i = 0;
				Iterator<IdentityDomainDto> iter = result.iterator();
				while (iter.hasNext()) {
					to_return[i] = iter.next();
					_logMessage.addFinest(to_return[i].toStringDto(false, false));
					i++;
				}
				return to_return;
			} else {
				// No match gives null, not an empty array, so callers must test for null.
				return null;
			}
		} catch (Exception e) {

			// The cause is logged and attached to the thrown exception.
			_logMessage.addWarn("[PIX] RetrieveIdentityDomain: Error during IdentityDomain Retrival",
					e);
			throw new ApplicationException("[PIX] RetrieveIdentityDomain: Error during IdentityDomain Retrival", e);

		} finally {
			// Errors while releasing the connection are ignored, so they cannot hide the result or
			// the original exception.
			try {
				if (connect != null)
					connect.remove();
			} catch (Exception e) {
			}
		}

	}
}
