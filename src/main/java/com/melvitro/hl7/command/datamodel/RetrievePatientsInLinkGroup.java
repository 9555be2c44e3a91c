/*
 * Looks up the PIX patients that belong to one link group in a given link domain, using two
 * queries nested into one SQL statement. The first filter selects PIX records joined to identity
 * domains and restricted by link id and link domain, and it is rendered to SQL text without a
 * connection. The second filter fetches PIX patients joined to PIX and identity-domain rows,
 * keeping only those whose field 0 is in that subquery. The connection is opened only for the
 * outer fetch and is removed in the finally block whatever happens.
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

public class RetrievePatientsInLinkGroup implements HL7CommandInterface {
	private String _linkId = null;
	private String _linkDomain = null;
	private ArchiveLogMessage _logMessage = null;
	public RetrievePatientsInLinkGroup(String linkId, String linkDomain, ArchiveLogMessage logMessage) {
		_linkId = linkId;
		_linkDomain = linkDomain;
		_logMessage = logMessage;
	}
	public ArrayList<PixPatientDto> execute() throws ApplicationException {
		DtoConnect connect = new DtoConnect();
		try {
			Filter innerSql1 = new Filter();
			PixDtoHandle pixhandle1 = new PixDtoHandle();
			// Sets the field the subquery returns, which is the value the outer IN condition
			// compares field 0 against.
			pixhandle1.addWithoutPKToTmpReturnFields(2);
			FilterElement el = innerSql1.createFetchResultAndRelation(pixhandle1);
			// Identity domains take part in the subquery as a relation only, so none of their
			// columns are added to its result.
			innerSql1.createOnlyRelationWithoutFetchResult(new IdentityDomainDtoHandle());
			FilterValue fv = new FilterValue(3,"=",_linkId,true);
			// The link id is compared without upper-casing, so it must match exactly as supplied.
			fv.setNotUpper();
			el.createANDFilterGroup(fv);
			el.createANDFilterGroup(new FilterValue(1,"=",_linkDomain,true));
			String isql1 = innerSql1.createSQLString();
			_logMessage.addFine("[PIX] RetrievePatientsInLinkGroup isql1 query:"+isql1);

	
			// The subquery was built purely as text, so a connection is needed only from here on.
			connect.create(1);
			Filter f = new Filter();
			FilterElement elout1 = f.createFetchResultAndRelation(new PixPatientDtoHandle());
			FilterElement elout2 = f.createFetchResultAndRelationJoin(elout1, new PixDtoHandle());
			f.createFetchResultAndRelationJoin(elout2, new IdentityDomainDtoHandle());
			// The subquery SQL is pasted into the IN condition inside parentheses, so the database
			// runs both parts as one statement.
			FilterValue fv2 = new FilterValue(0,"IN", "("+isql1+")");
			elout1.createANDFilterGroup(fv2);
			_logMessage.addFine("[PIX] RetrievePatientsInLinkGroup complete query:"+f.createSQLString());
			DtoSqlFetcher fetcher = new DtoSqlFetcher(connect,f);
			ArrayList<PixPatientDto> resultPats = (ArrayList<PixPatientDto>)fetcher.all();

	
			_logMessage.addFine("[PIX] RetrievePatientsInLinkGroup: Result.size:"+resultPats.size());
			_logMessage.addFinest(resultPats.toString());
	
			return resultPats;
		}
		catch(Exception e) {
			_logMessage.addWarn("[PIX] RetrievePatientsInLinkGroup: Error in RetrievePatientPksFromPID", e);
			ApplicationException eb = new ApplicationException(e);
			// Copying the stack trace makes the wrapper point at where the original failure
			// happened.
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
		finally {
			// Errors while releasing the connection are swallowed so they cannot replace the
			// returned list or the exception already thrown.
			try {
				if (connect != null) {
					connect.remove();
				}
			} catch (Exception e) {}
		}
	}
	
}
