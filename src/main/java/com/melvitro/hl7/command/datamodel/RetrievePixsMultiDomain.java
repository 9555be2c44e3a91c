/*
 * Fetches PixDto rows joined with their identity domain, optionally narrowed to one patient id and
 * to any of several domain keys. Each condition is added only when its argument is present, so
 * with a null patient id and a null or empty key array every joined row is fetched. The domain
 * keys are combined with OR into one group, and that group is ANDed with the patient condition.
 * The connection is opened before the filter is built and removed in finally; failures are
 * rethrown as ApplicationException.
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
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;

import java.util.ArrayList;

public class RetrievePixsMultiDomain implements HL7CommandInterface {
	private String _patientID = null;
	private String[] _domainPKs = null;
	private ArchiveLogMessage _logMessage = null;
	
	public RetrievePixsMultiDomain (String patientID, String[] domainPKs, ArchiveLogMessage logMessage) {
		_patientID = patientID;
		_domainPKs = domainPKs;
		_logMessage = logMessage;
	}
	
	public ArrayList<PixDto> execute() throws ApplicationException {
		DtoConnect conn = new DtoConnect();
		try {
			conn.create(1);
			Filter result = new Filter();
			
			FilterElement el = result.createFetchResultAndRelation(new PixDtoHandle());
			// Unlike the link-group commands, the identity domain is joined directly to the PIX
			// element instead of being used through a subquery.
			result.createFetchResultAndRelationJoin(el, new IdentityDomainDtoHandle());
			// A null patient id adds no condition, so rows of all patients in the chosen domains
			// are returned.
			if (_patientID != null){
				FilterValue pv = new FilterValue(3,"=",_patientID);
				pv.setNotUpper();
				el.createANDFilterGroup(pv);
			}
			if (_domainPKs != null && _domainPKs.length > 0) {
				// The first key goes in with setValue and each later one with setORValue. For
				// example, keys {"5","7"} give a group matching 5 or 7, and this group is then
				// ANDed with the patient id condition.
				FilterGroup fg = new FilterGroup(2);
				FilterValue fv = new FilterValue(1,"=",_domainPKs[0]);
				fv.setNotUpper();
				fg.setValue(fv);
				for (int i = 1; i < _domainPKs.length; i++) {
					fv = new FilterValue(1,"=",_domainPKs[i]);
					fv.setNotUpper();
					fg.setORValue(fv);
				}
				el.createANDFilterGroup(fg);
			}
	
			
			// The cast assumes all() returns an ArrayList; otherwise the ClassCastException is
			// wrapped below.
			ArrayList<PixDto> pix = (ArrayList<PixDto>)new DtoSqlFetcher(conn, result).all();
			_logMessage.addFine("[PIX] RetrievePixs: result.size:"+pix.size());
			_logMessage.addFinest(pix.toString());
			return pix;
		}
		catch(Exception e) {
			ApplicationException eb = new ApplicationException(e);
			// Keeps the original stack trace so the wrapper points at the real failure.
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
