/*
 * Fetches PIX records, each joined with its identity domain, narrowed by whichever of patient PK,
 * patient ID and domain PK are non-null. Each non-null argument adds one AND condition and is
 * logged, and a null argument puts no limit on that field. With all three null the query returns
 * every PIX record. The connection is opened per call and removed in the finally block.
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
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;

import java.util.ArrayList;

public class RetrievePixs implements HL7CommandInterface {
	private String _patientPK = null;
	private String _patientID = null;
	private String _domainPK = null;
	private ArchiveLogMessage _logMessage = null;
	public RetrievePixs (String patientPK, String patientID, String domainPK, ArchiveLogMessage logMessage) {
		_patientPK = patientPK;
		_patientID = patientID;
		_domainPK = domainPK;
		_logMessage = logMessage;
	}
	public ArrayList<PixDto> execute() throws ApplicationException {
		DtoConnect conn = new DtoConnect();
		try {
			conn.create(1);
			Filter result = new Filter();
			
			FilterElement el = result.createFetchResultAndRelation(new PixDtoHandle());
			result.createFetchResultAndRelationJoin(el, new IdentityDomainDtoHandle());
			if (_patientPK != null) {
				_logMessage.addFine("[PIX] RetrievePixs:  query parameter patientPK:"+_patientPK);
				// The patient PK is compared on field 2 with ordinary (upper-casing) handling.
				el.createANDFilterGroup(new FilterValue(2,"=",_patientPK));
			}
			if (_patientID != null) {
				_logMessage.addFine("[PIX] RetrievePixs:  query parameter patientID:"+_patientID);

				FilterValue fv = new FilterValue(3,"=",_patientID);
				// The patient ID keeps its case, unlike the PK and domain conditions.
				fv.setNotUpper();
				el.createANDFilterGroup(fv);
			}
	
			if (_domainPK != null) {
				_logMessage.addFine("[PIX] RetrievePixs:  query parameter domainPK:"+_domainPK);
				// For example, passing only a domain PK and a patient ID yields two AND
				// conditions, on fields 3 and 1.
				el.createANDFilterGroup(new FilterValue(1,"=",_domainPK));
			}
			
			ArrayList<PixDto> pix = (ArrayList<PixDto>)new DtoSqlFetcher(conn, result).all();
			_logMessage.addFine("[PIX] RetrievePixs: result.size:"+pix.size());
			_logMessage.addFinest(pix.toString());
			return pix;
		}
		catch(Exception e) {
			// Any failure, including the cast or the fetch, reaches the caller as an
			// ApplicationException carrying the original stack trace.
			ApplicationException eb = new ApplicationException(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
		finally {
			try {
				if (conn != null) {
					conn.remove();
				}
			} catch (Exception e) {}
		}
	}
	
}
