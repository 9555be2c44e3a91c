/*
 * Finds the patients whose identifiers match the first PID segment of an HL7 message, and loads
 * each of them together with its Pix identifiers and identity domains. HL72DTO turns the segment
 * into a key query. When linked patients are requested, that query is wrapped in two more Pix
 * subqueries. The final key SQL is spliced as text into an IN test of the outer fetch. The query
 * runs on a connection that execute opens and always releases.
 */
package com.melvitro.hl7.command.datamodel;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.pix.IdentityDomainDtoHandle;
import com.melvitro.dto.pix.PixDtoHandle;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pix.PixPatientDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;
import com.melvitro.hl7.mapping.HL72DTO;

import java.util.ArrayList;

public class RetrievePatientPksFromPID implements HL7CommandInterface {

	/**
	 * Passed unchanged, with the PID segment, to HL72DTO.mapPID2PixPatientFilter.
	 */
	private String _searchIdDomain = null;

	private Message _message = null;

	private ArchiveLogMessage _logMessage = null;

	/**
	 * Chooses between using the mapped key query directly and the two-level linked expansion.
	 */
	private boolean _returnLinkedPats = false;

	public RetrievePatientPksFromPID(Message message, String searchIdDomain,
			boolean returnLinkedPats, ArchiveLogMessage logMessage) {
		_searchIdDomain = searchIdDomain;
		_message = message;
		_logMessage = logMessage;
		_returnLinkedPats = returnLinkedPats;
	}

	@Override
	public ArrayList<PixPatientDto> execute() throws ApplicationException {

		DtoConnect connect = new DtoConnect();

		try {

			SegmentFinder finder = new SegmentFinder(_message);
			// Only the first PID segment (index 0) is read, so any later PID segments in the
			// message have no effect.
			Segment pid = finder.findSegment("PID", 0);

			// get all pats where the PID contains the right Id/Domain

			Filter query_pks = HL72DTO.mapPID2PixPatientFilter(pid, _searchIdDomain, true);

			String query_pks_string = null;

			// Without linking, the SQL text of the mapped filter is itself the key subquery.
			if (!_returnLinkedPats) {
				query_pks_string = query_pks.createSQLString();
				_logMessage.addFine("[PIX] RetrievePatientPksFromPID query_pks_string query:"
						+ query_pks_string);
			} else {
				// Each step embeds the previous SQL as a parenthesised IN list, so the result
				// nests three deep: first the mapped keys, then the Pix values tied to those keys
				// where field 4 is "PNT", then the Pix rows whose field 3 holds those values.
				Filter innerSql1 = new Filter();
				PixDtoHandle pixhandle1 = new PixDtoHandle();
				pixhandle1.addWithoutPKToTmpReturnFields(3);
				FilterElement fePix1 = innerSql1.createFetchResultAndRelation(pixhandle1);

				FilterGroup fg = fePix1.createANDFilterGroup(new FilterValue(
						2, "IN", "(" + query_pks.createSQLString() + ")"));

				fg.setANDValue(new FilterValue(4, "=", "PNT", true));

				String isql1 = innerSql1.createSQLString();
				_logMessage.addFine("[PIX] RetrievePatientPksFromPID isql1 query:" + isql1);

				// get all patients that share a link group with the found ones

				Filter innerSql2 = new Filter();
				PixDtoHandle pixhandle2 = new PixDtoHandle();
				pixhandle2.addWithoutPKToTmpReturnFields(2);

				FilterElement fePix2 = innerSql2.createFetchResultAndRelation(pixhandle2);
				FilterValue fva = new FilterValue(3, "IN", "(" + isql1 + ")");
				fva.setNotUpper();
				fePix2.createANDFilterGroup(fva);

				query_pks_string = innerSql2.createSQLString();
				_logMessage.addFine("[PIX] RetrievePatientPksFromPID query_pks_string query:"
						+ query_pks_string);

			}
			// search the complete patients
			connect.create(1);
			Filter f = new Filter();
			FilterElement fePat = f.createFetchResultAndRelation(new PixPatientDtoHandle());
			// The Pix and identity-domain handles are added as further fetch results, so each
			// patient comes back with its identifiers and domains.
			f.createFetchResultAndRelation(new PixDtoHandle());
			f.createFetchResultAndRelation(new IdentityDomainDtoHandle());
			// The subquery goes in as raw text inside the IN parentheses, so by SQL rules it must
			// be a complete SELECT that returns exactly one column.
			FilterValue fv = new FilterValue(0, "IN", "(" + query_pks_string + ")");
			fePat.createANDFilterGroup(fv);

			_logMessage.addFine("[PIX] RetrievePatientPksFromPID complete query:"
					+ f.createSQLString());
			DtoSqlFetcher fetcher = new DtoSqlFetcher(connect, f);

			ArrayList<PixPatientDto> resultPatients = fetcher.all();
			_logMessage.addFine("[PIX] RetrievePatientPksFromPID: Result.size:"
					+ resultPatients.size());
			_logMessage.addFinest(resultPatients.toString());

			return resultPatients;

		} catch (Exception e) {

			_logMessage.addWarn("[PIX] RetrievePatientPksFromPID: Error in RetrievePatientPksFromPID",
					e);
			// Every failure, including failures from the filter building, is logged and rethrown
			// as an ApplicationException. The cause's stack trace is copied onto it so the trace
			// points at the original fault.
			ApplicationException eb = new ApplicationException(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;

		} finally {

			// Runs on both success and failure. Exceptions from remove are swallowed so they
			// cannot replace the returned list or the ApplicationException being thrown.
			try {
				if (connect != null)
					connect.remove();
			} catch (Exception e) {
			}
		}
	}

}
