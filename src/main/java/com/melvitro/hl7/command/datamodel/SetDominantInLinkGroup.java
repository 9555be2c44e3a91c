/*
 * Picks one dominant patient for a link group and makes the stored dominant flags agree with that
 * choice. It first reads the link domain from the device's PIX extension and calls RetrievePixs to
 * get the group's PIX records in that domain. Next it loads the patients those records point to,
 * ordered on field 47, and takes the first as dominant. UpdatePatient writes each changed flag one
 * at a time. It returns the dominant patient's PK, or null when the group or the patient query
 * comes back empty.
 */
package com.melvitro.hl7.command.datamodel;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pix.PixPatientDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;

import java.util.ArrayList;

public class SetDominantInLinkGroup implements HL7CommandInterface {
	private HL7Device _deviceConfig = null;
	private ArchiveLogMessage _logMessage = null;
	private String _linkGroupId = null;
	
	public SetDominantInLinkGroup (String linkGroupId, HL7Device deviceConfig, ArchiveLogMessage logMessage) {
		_deviceConfig = deviceConfig;
		_logMessage = logMessage;
		_linkGroupId = linkGroupId;
	}
	
	public String execute() throws ApplicationException {
		String LINK_DOMAIN_PK = _deviceConfig.getPixExtension().getPixLinkDomainTranslated();
		String dominant_pk = null;
		
		//////////////////////////////////////////////////////////////////
		// Get all the PIX records with the same link group id value... //
		//////////////////////////////////////////////////////////////////
		ArrayList link_group = new RetrievePixs(null, _linkGroupId, LINK_DOMAIN_PK, _logMessage).execute();
		// A null result counts as zero so the log line still prints before the early return.
		int nr_elements = link_group != null ? link_group.size() : 0;
		_logMessage.addFine("SetDominantInLinkGroup:"+_linkGroupId+" ("+nr_elements+" pats in LG)");
		// An empty group returns null without opening a connection.
		if (link_group == null || link_group.size() <= 0){
			return dominant_pk;
		}
		
		////////////////////////////////////////////////////////////////////
		// Fetch patients associated to PIX records                       //
		// Chose first patient (in query order) as dominant patient       //
		////////////////////////////////////////////////////////////////////
		DtoConnect conn = new DtoConnect();
		try {
			conn.create(1);
			Filter f = new Filter();
			FilterElement el = f.createFetchResultAndRelation(new PixPatientDtoHandle());
			// Ordering decides which patient counts as first, and therefore which one becomes
			// dominant.
			el.createOrderBy(47, false);
			// The first PIX record's patient PK starts the condition group, and each further PK is
			// ORed into it. For example, three records give pk = a OR pk = b OR pk = c.
			FilterValue fv = new FilterValue(0,"=",((PixDto)link_group.get(0)).getPatientPK());
			FilterGroup gr = el.createANDFilterGroup(fv);
			for (int i = 1; i < link_group.size(); i++) {
				fv = new FilterValue(0,"=",((PixDto)link_group.get(i)).getPatientPK());
				gr.setORValue(fv);
			} 
			// If no patient matches, the loop never runs and null is returned.
			ArrayList patients = new DtoSqlFetcher(conn, f).all();

			//////////////////////////////////////////////////////////////////
			// Pick the first pat as Dominant, Set Dominant=TRUE            //
			// All others Set Dominant=FALSE, if they are currently = TRUE  //
			//////////////////////////////////////////////////////////////////
			for (int i = 0 ; i < patients.size(); i++) {
				PixPatientDto temp = (PixPatientDto) patients.get(i);
				if (i == 0) {
					dominant_pk = temp.getPk();
					_logMessage.addFine("SetDominantInLinkGroup. New Dominant PK:"+dominant_pk);
					// The dominant patient is written only when its flag actually changes.
					if (!temp.isDominantBooleanValue()) {
						temp.setDominant(true);
						new UpdatePatient( temp, _deviceConfig, _logMessage ).execute();
					}
				}
				else if (temp.isDominantBooleanValue() ) {
					temp.setDominant(false);
					new UpdatePatient( temp, _deviceConfig, _logMessage ).execute();
				}
			}
		}
		catch(Exception e) {
			// Failures from the fetch or from any UpdatePatient call end the loop, so updates
			// written before the failure stay applied.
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
		return dominant_pk;
	}
	
}
