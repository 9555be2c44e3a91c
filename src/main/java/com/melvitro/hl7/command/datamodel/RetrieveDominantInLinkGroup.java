/*
 * Loads the single dominant patient of a link group in two queries and returns it with its PIX
 * entries and identity domains. The first query joins patients to PIX entries and identity
 * domains, returns only patient fields, and keeps patients where field 48 is true and the PIX
 * field 3 equals the link group id. The second query uses that patient's pk to fetch the patient
 * together with its PIX and domain results. A null link group, zero matches or more than one match
 * ends in an ApplicationException. Each query runs on its own DtoConnect, and both are released in
 * the finally block.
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

/**
 * This command searches for the single dominant patient of a patient link group and returns it
 * together with its PIX entries and identity domains.
 * 
 */
public class RetrieveDominantInLinkGroup implements HL7CommandInterface {

	private ArchiveLogMessage _logMessage = null;

	/**
	 * Checked in execute; when null, no query runs and an exception is thrown.
	 */
	private String _linkGroupId = null;

	public RetrieveDominantInLinkGroup(String linkGroupId, ArchiveLogMessage logMessage) {
		_logMessage = logMessage;
		_linkGroupId = linkGroupId;
	}

	/**
	 * DOMINANT in linkgroup
	 */
	@Override
	public PixPatientDto execute() throws ApplicationException {

		if (_linkGroupId != null) {
			// get connection

			DtoConnect conn = new DtoConnect();
			// Declared here so the finally block can release it; it stays null when the first
			// query returns zero or several patients.
			DtoConnect connect = null;

			try {
				// The connection is created before DtoSqlFetcher uses it.
				conn.create(1);

				Filter f = new Filter();
				PixPatientDtoHandle patient_handle = new PixPatientDtoHandle();
				patient_handle.addWithoutPKToTmpReturnFields(0);
				FilterElement el = f.createFetchResultAndRelation(patient_handle);
				PixDtoHandle pix_handle = new PixDtoHandle();
				// The PIX and domain handles only add relations for filtering, so this query
				// returns patient fields only.
				FilterElement el1 = f.createOnlyRelationWithoutFetchResult(pix_handle);
				IdentityDomainDtoHandle domain_handle = new IdentityDomainDtoHandle();
				f.createOnlyRelationWithoutFetchResult(domain_handle);

				// The boolean condition on the patient element and the link group condition on the
				// PIX element are each ANDed into the query.
				el.createANDFilterGroup(new FilterValue(48, "=", new Boolean(
						true)));

				el1.createANDFilterGroup(new FilterValue(3, "=",
						_linkGroupId));

				_logMessage.addFine("[PIX] RetrieveDominantInLinkGroup query_pks_string query1:"
						+ f.createSQLString());

				ArrayList patients = new DtoSqlFetcher(conn, f).all();

				// Zero rows means the link group has no dominant patient, so an exception is
				// thrown rather than null returned.
				if (patients == null || patients.size() == 0) {
					_logMessage
							.addError("[PIX] RetrieveDominantInLinkGroup: Found no dominant in link group:"
									+ _linkGroupId);
					throw new ApplicationException(
							"[PIX] RetrieveDominantInLinkGroup: Found no dominant in link group:"
									+ _linkGroupId);
				} else {
					// A link group must yield exactly one dominant; two or more rows are rejected
					// instead of picking one.
					if (patients.size() > 1) {
						_logMessage
								.addError("[PIX] RetrieveDominantInLinkGroup: Found more than one dominant in link group:"
										+ _linkGroupId);
						throw new ApplicationException(
								"[PIX] RetrieveDominantInLinkGroup: Found more than one dominant in link group:"
										+ _linkGroupId);
					}

					// The second query opens its own connection; the first one stays open until
					// the finally block.
					connect = new DtoConnect();
					connect.create(1);
					Filter completeFilter = new Filter();
					FilterElement fePat = completeFilter
							.createFetchResultAndRelation(new PixPatientDtoHandle());
					// Unlike the first query, the PIX and domain handles here fetch results, so
					// the returned patient carries them.
					completeFilter.createFetchResultAndRelation(new PixDtoHandle());
					completeFilter.createFetchResultAndRelation(new IdentityDomainDtoHandle());
					// Field 0 of the patient is compared with the pk of the single patient found
					// by the first query.
					FilterValue fv = new FilterValue(0, "=",
							((PixPatientDto) patients.iterator().next()).getPk());
					fePat.createANDFilterGroup(fv);

					_logMessage.addFine("[PIX] RetrievePatientPksFromPID complete query:"
							+ f.createSQLString());
					DtoSqlFetcher fetcher = new DtoSqlFetcher(connect, completeFilter);
					_logMessage.addFine("[PIX] RetrieveDominantInLinkGroup query_pks_string query2:"
							+ completeFilter.createSQLString());

					ArrayList<PixPatientDto> resultPatients = fetcher.all();
					_logMessage.addFine("[PIX] RetrievePatientPksFromPID: Result.size:"
							+ resultPatients.size());
					_logMessage.addFinest(resultPatients.toString());

					// If the pk lookup comes back empty, it is treated the same as finding no
					// dominant.
					if (resultPatients == null || resultPatients.size() == 0) {
						_logMessage
								.addError("[PIX] RetrieveDominantInLinkGroup: Found no dominant in link group:"
										+ _linkGroupId);
						throw new ApplicationException(
								"[PIX] RetrieveDominantInLinkGroup: Found no dominant in link group:"
										+ _linkGroupId);
					}

					// The pk filter allows at most one patient, so the first element is the
					// result.
					return (PixPatientDto) resultPatients.iterator().next();
				}
			} catch (Exception e) {
				ApplicationException eb = new ApplicationException(e);
				// The wrapper takes the original stack trace so the log points at the failing line
				// instead of this one.
				eb.setStackTrace(e.getStackTrace());
				throw eb;

			} finally {

				// Each remove has its own try so a failure releasing one connection does not stop
				// the other or replace the thrown exception.
				try {
					if (conn != null)
						conn.remove();
				} catch (Exception e) {
				}
				try {
					if (connect != null)
						connect.remove();
				} catch (Exception e) {
				}
			}

		} else {
			// A null link group is rejected before any connection is opened.
			_logMessage
					.addError("[PIX] RetrieveDominantInLinkGroup: Cannot search for Dominant: link group null:"
							+ _linkGroupId);
			throw new ApplicationException(
					"[PIX] RetrieveDominantInLinkGroup: Cannot search for Dominant: link group null:"
							+ _linkGroupId);

		}

	}

}
