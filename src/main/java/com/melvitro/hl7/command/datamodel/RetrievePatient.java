/*
 * Loads one patient by its pk and returns it, or null when no row matches. When fillPixAndDomains
 * is set, the PIX entries are joined to the patient and the identity domains to the PIX entries,
 * so the returned patient carries both; otherwise only patient fields are fetched. Errors are
 * logged and rethrown as ApplicationException, and the connection is always released.
 */
package com.melvitro.hl7.command.datamodel;

import ca.uhn.hl7v2.app.ApplicationException;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.pix.IdentityDomainDtoHandle;
import com.melvitro.dto.pix.PixDtoHandle;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pix.PixPatientDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;

import java.util.ArrayList;

public class RetrievePatient implements HL7CommandInterface {

	private String _patientPK = null;

	private boolean _fillPixAndDomains;

	private ArchiveLogMessage _logMessage = null;

	public RetrievePatient(String patientPK, boolean fillPixAndDomains, ArchiveLogMessage logMessage) {
		_patientPK = patientPK;
		// Decides whether the query joins the PIX and domain tables.
		_fillPixAndDomains = fillPixAndDomains;
		_logMessage = logMessage;
	}

	@Override
	public PixPatientDto execute() throws ApplicationException {

		DtoConnect conn = new DtoConnect();

		try {
			conn.create(1);

			Filter result = new Filter();
			FilterElement el = result.createFetchResultAndRelation(new PixPatientDtoHandle());
			if (_fillPixAndDomains) {
				// The domain join hangs off the PIX element el1, not off the patient, giving the
				// chain patient, PIX, domain.
				FilterElement el1 = result.createFetchResultAndRelationJoin(el, new PixDtoHandle());
				result.createFetchResultAndRelationJoin(el1, new IdentityDomainDtoHandle());
			}

			// Field 0 of the patient is compared with the given pk.
			el.createANDFilterGroup(new FilterValue(0, "=", _patientPK));

			ArrayList patients = new DtoSqlFetcher(conn, result).all();

			_logMessage.addFine("[PIX] RetrievePatient: Result.size:" + patients.size());

			// The first row is returned; the pk condition is meant to give at most one.
			if (patients.size() > 0) {
				PixPatientDto patient = (PixPatientDto) patients.iterator().next();
				_logMessage.addFinest(patients.toString());
				return patient;
			}

		} catch (Exception e) {

			_logMessage.addWarn("[PIX] RetrievePatient: Error during PixPatientDto Retrival", e);
			throw new ApplicationException("[PIX] RetrievePatient: Error during PixPatientDto Retrival", e);

		} finally {
			// A failure in remove is ignored so it cannot replace the returned patient or the
			// exception.
			try {
				if (conn != null)
					conn.remove();
			} catch (Exception e) {
			}
		}
		// Reached only when the query found no patient.
		return null;

	}
}
