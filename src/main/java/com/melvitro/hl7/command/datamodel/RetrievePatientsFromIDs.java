/*
 * Looks up patients from structured patient identifiers. Each PatientID becomes an AND group over
 * whichever of its five parts are non-null: Pix id, id type, domain namespace, domain universal id
 * and universal id type. These groups are ORed into a subquery over Pix joined to identity
 * domains, and the subquery's single column feeds an IN test on the patient key of the outer
 * fetch. A null or empty array yields an empty list. Any exception, including a null element in
 * the array, is logged and yields null.
 */
package com.melvitro.hl7.command.datamodel;

import ca.uhn.hl7v2.app.ApplicationException;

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
import com.melvitro.hl7.util.PatientID;

import java.util.ArrayList;

public class RetrievePatientsFromIDs implements HL7CommandInterface {

	private PatientID[] _patientIDs = null;

	private boolean _fillPixAndDomains;

	private ArchiveLogMessage _logMessage = null;

	public RetrievePatientsFromIDs(PatientID[] patientIDs, boolean fillPixAndDomains,
			ArchiveLogMessage logMessage) {
		_patientIDs = patientIDs;
		_fillPixAndDomains = fillPixAndDomains;
		_logMessage = logMessage;
	}

	@Override
	public ArrayList<PixPatientDto> execute() throws ApplicationException {

		DtoConnect connect = new DtoConnect();

		try {

			if (_patientIDs != null && _patientIDs.length > 0) {

				// The inner query returns one Pix column and links the domain only as a relation
				// with no fetched result. Domain values can therefore filter the rows without
				// adding columns, which keeps the query usable as an IN subquery.
				Filter innerSql1 = new Filter();
				PixDtoHandle pixhandle = new PixDtoHandle();
				IdentityDomainDtoHandle domainhandle = new IdentityDomainDtoHandle();
				pixhandle.addWithoutPKToTmpReturnFields(2);

				FilterElement elpixs = innerSql1.createFetchResultAndRelation(pixhandle);
				innerSql1.createOnlyRelationWithoutFetchResult(domainhandle);

				FilterGroup groupOrs = new FilterGroup(2);

				for (int i = 0; i < _patientIDs.length; i++) {

					// first records whether this AND group has a value yet. The first non-null
					// part goes in through setValue and each later part through setANDValue. For
					// example, an id and a namespace with a null type give "id AND namespace".
					boolean first = true;

					FilterGroup groupAnds = new FilterGroup(2);

					// Pix conditions are bound to pixhandle and domain conditions to domainhandle,
					// so each compares the column of the right table.
					if (_patientIDs[i].getId() != null) {
						FilterValue fv = new FilterValue(3, "=", _patientIDs[i].getId(),
								true, pixhandle);
						fv.setNotUpper();
						if (first) {
							groupAnds.setValue(fv);
						} else {
							groupAnds.setANDValue(fv);
						}
						first = false;
					}

					if (_patientIDs[i].getIdType() != null) {
						FilterValue fv = new FilterValue(4, "=", _patientIDs[i]
								.getIdType(), true, pixhandle);
						if (first) {
							groupAnds.setValue(fv);
						} else {
							groupAnds.setANDValue(fv);
						}
						first = false;
					}

					if (_patientIDs[i].getDomainNamespaceId() != null) {
						FilterValue fv = new FilterValue(1,
								"=", _patientIDs[i].getDomainNamespaceId(), true, domainhandle);
						if (first) {
							groupAnds.setValue(fv);
						} else {
							groupAnds.setANDValue(fv);
						}
						first = false;
					}

					if (_patientIDs[i].getDomainUniversalId() != null) {
						FilterValue fv = new FilterValue(
								2, "=",
								_patientIDs[i].getDomainUniversalId(), true, domainhandle);
						if (first) {
							groupAnds.setValue(fv);
						} else {
							groupAnds.setANDValue(fv);
						}
						first = false;
					}

					if (_patientIDs[i].getDomainUniversalIdType() != null) {
						FilterValue fv = new FilterValue(
								3, "=",
								_patientIDs[i].getDomainUniversalIdType(), true, domainhandle);
						if (first) {
							groupAnds.setValue(fv);
						} else {
							groupAnds.setANDValue(fv);
						}
						first = false;
					}

					// The first PatientID seeds the OR group and each later one is ORed onto it,
					// so two IDs A and B give (A) OR (B): a patient matches if any single ID
					// matches in full.
					if (i == 0) {
						groupOrs.setGroup(groupAnds);
					} else {
						groupOrs.setORGroup(groupAnds);
					}

				}

				// The whole OR group is ANDed onto the Pix element, so it filters the one column
				// that the subquery returns.
				elpixs.createANDFilterGroup(groupOrs);

				String isql1 = innerSql1.createSQLString();
				_logMessage.addFine("[PIX] RetrievePatientsFromIDs isql1 query:" + isql1);

				// search the complete patients
				connect.create(1);
				Filter f = new Filter();
				FilterElement fePat = f.createFetchResultAndRelation(new PixPatientDtoHandle());
				if (_fillPixAndDomains) {
					FilterElement el1 = f.createFetchResultAndRelationJoin(fePat, new PixDtoHandle());
					f.createFetchResultAndRelationJoin(el1, new IdentityDomainDtoHandle());
				}
				// The subquery SQL is spliced in as raw text, so it must return exactly one column
				// of patient keys.
				FilterValue fv2 = new FilterValue(0, "IN", "(" + isql1 + ")");
				fePat.createANDFilterGroup(fv2);

				_logMessage.addFine("[PIX] RetrievePatientsFromIDs complete query:"
						+ f.createSQLString());
				DtoSqlFetcher fetcher = new DtoSqlFetcher(connect, f);

				ArrayList<PixPatientDto> patients = fetcher.all();
				// This result size is logged at info level, unlike the fine level used for the
				// queries.
				_logMessage.addInfo("[PIX] RetrievePatientsFromIDs: Result.size:" + patients.size());
				return patients;
			} else {
				return new ArrayList<PixPatientDto>();
			}

		} catch (Exception e) {

			_logMessage.addWarn("[PIX] RetrievePatientsFromIDs: Error during PixPatientDto Retrival",
					e);

		} finally {
			try {
				if (connect != null)
					connect.remove();
			} catch (Exception e) {
			}
		}
		// Reached only after an exception was caught and logged; callers must expect null.
		return null;

	}
}
