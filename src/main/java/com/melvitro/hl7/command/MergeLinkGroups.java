package com.melvitro.hl7.command;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.command.datamodel.RetrievePatientsInLinkGroup;
import com.melvitro.hl7.command.datamodel.RetrievePixsInLinkGroup;
import com.melvitro.hl7.command.datamodel.UpdatePixs;
import com.melvitro.hl7.util.PatientID;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class MergeLinkGroups implements HL7CommandInterface {

	private String _survivor_link_group_id = null;
	private String _donor_link_group_id = null;
	private HL7Device _deviceConfig = null;
	private ArchiveLogMessage _logMessage = null;
	
	public MergeLinkGroups(String survivor_link_group_id, String donor_link_group_id, HL7Device deviceConfig, ArchiveLogMessage logMessage) {
		_survivor_link_group_id							= survivor_link_group_id;
		_donor_link_group_id 							= donor_link_group_id;
		_deviceConfig = deviceConfig;
		_logMessage = logMessage;
	}

	@Override
	public String[] execute() throws ApplicationException{		
				
		
		try {
			
			Vector<String> patPkMovedFromDonorToSurvival = new Vector<String>();
			
			String LINK_DOMAIN_PK  = _deviceConfig.getPixExtension().getPixLinkDomainTranslated();
			/**
			 * Find the main admission type id:
			 */
			String mainIdType = new GetMainIdentifierType(_deviceConfig, _logMessage).execute();
			
			/**
			 * Retrieve all pixs of the survivor link group
			 * (access by _survivor_link_group_id, domain = link domain)
			 */
			ArrayList<PixDto> pixs_in_survivor_link_group = 
				new RetrievePixsInLinkGroup(_survivor_link_group_id, LINK_DOMAIN_PK, _logMessage).execute();
			
			/**
			 * Instantiate and populate main ids of the survivor link group:
			 */
			PatientID[] ids_in_survivor_link_group = CommonUtils.mapPixDtos2PatientIDs(pixs_in_survivor_link_group);
			/**
			 * Extract the main PatientIDs:
			 */
			PatientID[] mainIds_in_survivor_link_group = CommonUtils.removeNonMainIDs(ids_in_survivor_link_group, null, mainIdType);
			
			/**
			 * Retrieve all patients of the donor link group
			 * (access by _donor_link_group_id, domain = link domain)
			 */
			ArrayList<PixPatientDto> pats_in_donor_link_group = 
				new RetrievePatientsInLinkGroup(_donor_link_group_id, LINK_DOMAIN_PK, _logMessage).execute();			
			
			/**
			 * Loop through each pat and collect the link pix of each patient which can be moved:
			 * A patient can be moved when there is no main pix of the same domain
			 * in the new (survival) link group.
			 * The move is done by setting the patient id of the link pix
			 * to the survival link group id.
			 */
			ArrayList<PixDto> pixs_to_be_changed = new ArrayList<PixDto>();
				
			Iterator iterator = pats_in_donor_link_group.iterator();
			while (iterator.hasNext()){
				
				PixPatientDto pat = (PixPatientDto)iterator.next();				
				/**
				 * Only patients whose main id domain is not present in the new surviving
				 * link group can be moved to that group:
				 */
				PatientID[] patientIds = CommonUtils.mapPixDtos2PatientIDs(pat.getPix());
				
				/**
				 * Reorganize the identifiers such that the one with mainType is in the first field:
				 */
				patientIds = CommonUtils.reorganizeIdentifiers(patientIds, mainIdType );	
				
				/**
				 * Check, if the first patient id has a domain which is not in the set
				 * of existing main identifiers:
				 */
				if (patientIds[0]!=null &&
						!CommonUtils.containsDomain(mainIds_in_survivor_link_group, patientIds[0])){					
					/**
					 * Move pix:
					 */
					PixDto pixlinkid = CommonUtils.extractPixLinkID(pat, LINK_DOMAIN_PK);					
					pixs_to_be_changed.add(pixlinkid);
					if (!patPkMovedFromDonorToSurvival.contains(pixlinkid.getPatientPK())){
						patPkMovedFromDonorToSurvival.add(pixlinkid.getPatientPK());
					}
					_logMessage.addFine("Patient moved from donor link group to survival link group:" + pat.getPk());
				}
				else{
					/**
					 * Can not be moved
					 */
					_logMessage.addFine("Patient didn't move from donor link group to survival link group (already a pat of same domain):" + pat.getPk());					
				}				
			}
						
			/**
			 * Make update of pixs:
			 */			
			Iterator iter = pixs_to_be_changed.iterator();
			while (iter.hasNext()){
				PixDto other_mrg_id = (PixDto)iter.next();
				
				/**
				 * Change the name of the patient id:
				 */
				other_mrg_id.setPatientID(_survivor_link_group_id);				
			}
			
			new UpdatePixs(pixs_to_be_changed, _deviceConfig, _logMessage).execute();
			
			String[] ret = new String[patPkMovedFromDonorToSurvival.size()];
			patPkMovedFromDonorToSurvival.copyInto(ret);
			return ret;
		}
		catch (Exception ex){
			ex.printStackTrace();
			ApplicationException e = new ApplicationException(ex.getMessage());
			e.setStackTrace(ex.getStackTrace());
			throw e;
		}		
	}
}
