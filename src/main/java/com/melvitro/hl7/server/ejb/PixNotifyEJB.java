/*
 * Handles a PIX notification by moving every patient named in the message into one newly generated
 * link group, all inside one user transaction. processMessage extracts the patient IDs, keeps
 * those of the main identifier type, loads the matching patients, rewrites each patient's
 * link-domain PIX entry to the new group ID and saves the entries together. Each old group the
 * patients left is then handled in one of two ways. If none of its entries belongs to a configured
 * identity source, the group is deleted together with its patients; otherwise its dominant is
 * recalculated. device_config drives ID extraction, logging and the ACK, while device_config_PIX
 * supplies the main type, link domain and identity sources. Any failure rolls back and is rethrown
 * as an ApplicationException.
 */
package com.melvitro.hl7.server.ejb;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.PixMatching;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.GetMainIdentifierType;
import com.melvitro.hl7.command.GetPIDPatientIDs;
import com.melvitro.hl7.command.MakeACK;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.command.datamodel.DeleteDeclaredDifferent;
import com.melvitro.hl7.command.datamodel.DeleteDeclaredSame;
import com.melvitro.hl7.command.datamodel.DeletePatient;
import com.melvitro.hl7.command.datamodel.DeletePotentialDuplicates;
import com.melvitro.hl7.command.datamodel.RetrievePatientsFromIDs;
import com.melvitro.hl7.command.datamodel.RetrievePixsInLinkGroup;
import com.melvitro.hl7.command.datamodel.SetDominantInLinkGroup;
import com.melvitro.hl7.command.datamodel.UpdatePixs;
import com.melvitro.hl7.server.interfaces.PixNotifyLocal;
import com.melvitro.hl7.server.interfaces.PixNotifyRemote;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.transaction.UserTransaction;

/**
 * PIX notification: moves the notified patients into a new link group.
 */
@Deprecated
public class PixNotifyEJB implements PixNotifyLocal, PixNotifyRemote{

	private UserTransaction utx;
	private PipeParser pipeparser = new PipeParser();
	
	private AuditLogger logger = null;
	
	@Override
	public Message processMessage(Message in, HL7Device device_config, HL7Device device_config_PIX) throws ApplicationException{
		
		//A bit dirty, but put the logger here and not in the constructor
		//So each time we process the message use the correct log.
		logger = LogFactory.getAuditLogger(device_config.getHL7DeviceName());
		
		// Declared outside the try so that the catch and finally blocks can write to it.
		ArchiveLogMessage log_message = null;
		long millis = System.currentTimeMillis();
		PatientID[] patientIds = null;
		try {
			log_message = new ArchiveLogMessage(new Action("PIX NOTIFICATION"), null, logger);
			
			String sf = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
			log_message.setSubject("NOTIFICATION from " + sf);
			 
			utx.begin();
			log_message.addInfo("Transaction begin");
			 
			log_message.addInfo(pipeparser.encode(in));
			
			 //The configuration for getPatientIDs is the same of feed
			 patientIds = new GetPIDPatientIDs(in, device_config, log_message).execute();
			// Every extracted ID is logged before filtering, so the log shows what the message
			// carried, including IDs dropped below.
			log_message.addInfo("Patient IDs found in Notification:"+patientIds.length);
			for (int i=0;i<patientIds.length;i++){
				log_message.addInfo(patientIds[i].toHL7String());
			}
			 //Retrieve main id type from configuration
			String mainIdType = new GetMainIdentifierType(device_config_PIX, log_message).execute();
			
			// For the time being we remove all ids which doesn't have the type equals to type stated in configuration
			
			log_message.addInfo("Main id type:"+mainIdType);
			
			// Only these main-type IDs are used for the patient lookup. The logged count shows how
			// many survived.
			PatientID[] mainIds = CommonUtils.removeNonMainIDs(patientIds, null, mainIdType);
			log_message.addInfo("Purging non-main ids. nr. ids left:"+mainIds.length);
			
			 //Retrieve patient(s) from IDs 
			ArrayList<PixPatientDto> patients = new RetrievePatientsFromIDs(mainIds, true, log_message).execute();
			
			log_message.addInfo("Querying. Found nr. "+patients.size()+" patients.");
			
			 //Rotate link id
			String LINK_DOMAIN_PK = device_config_PIX.getPixExtension().getPixLinkDomainTranslated();
			// A fresh GUID becomes the link group ID shared by every notified patient.
			String new_link_group_id = Utilities.generateGUID(new Object()); 
			 //All patient has the same link id 
			Vector<String> oldlinkgroupsids = new Vector<String>(); //Used to delete links not present anymore (also old link ids)
			ArrayList<PixDto> pixs_to_update = new ArrayList<PixDto>();
			
			log_message.addFine("New Link Group Id ("+new_link_group_id+") for patients:");
			Iterator iterator = patients.iterator();
			while (iterator.hasNext()){
				
				PixPatientDto pat = (PixPatientDto) iterator.next();
				log_message.addFine(pat.getPk());
				PixDto oldlinkPix = CommonUtils.extractPixLinkID(pat,LINK_DOMAIN_PK);
				// Each loaded patient must already hold a PIX entry in the link domain. One
				// without it aborts the whole notification through the rollback path.
				if (oldlinkPix==null) throw new ApplicationException("Link Group ID null for patient:"+pat.getPk());
				
				// Old group IDs are collected without duplicates, so each group is cleaned up
				// once. For example, patients in groups A, A and B give [A, B].
				if (!oldlinkgroupsids.contains(oldlinkPix.getPatientID())) oldlinkgroupsids.add(oldlinkPix.getPatientID());
				
				// The existing entry object is reused with only its ID changed, and is saved in a
				// single batch after the loop.
				oldlinkPix.setPatientID(new_link_group_id);
				pixs_to_update.add(oldlinkPix); //List will be updated out of this loop
			} 
			
			// The new group IDs are saved first, so the per-group lookups below run after the
			// moved patients' link entries are rewritten.
			new UpdatePixs(pixs_to_update, device_config_PIX, log_message).execute();
			
			PixMatching[] localDomains = device_config_PIX.getPixExtension().getPixIdentitySourcesTranslated();
			Vector<String> localDomainsVector = new Vector<String>();
			
			log_message.addInfo("Deleting link groups which doesnt contains any patient of configured Identity Sources:");
			// With no identity sources configured, localDomainsVector stays empty. No entry can
			// then match, and every old group is deleted.
			if (localDomains.length > 0) {
				for (int i=0; i < localDomains.length; i++) {
					// Each identity source is kept as the domain universal ID parsed from its
					// HL7-formatted matching value, for comparison with the domain IDs of PIX
					// entries below.
					localDomainsVector.add(new PatientID().fromHL7String(localDomains[i].getPixMatchingValue()).getDomainUniversalId());
					log_message.addInfo(localDomains[i].getPixMatchingValue());
				}
			} else log_message.addInfo("No Identity Sources Configured");
			
			for (Iterator iterator2 = oldlinkgroupsids.iterator(); iterator2.hasNext();) {
				String oldlinkgp = (String) iterator2.next();
				
				// A group is deleted unless at least one of its entries has a non-null ID and a
				// domain universal ID that, once trimmed, matches a configured identity source.
				boolean link_group_to_be_deleted = true;
				ArrayList<PixDto> pixs_in_link_group = new RetrievePixsInLinkGroup(oldlinkgp, LINK_DOMAIN_PK, log_message).execute();
				// Collects the distinct patient keys in the group, skipping entries with a null
				// key.
				ArrayList<String> pat_pks_in_link_group = new ArrayList<String>();
				for (Iterator iter = pixs_in_link_group.iterator(); iter.hasNext();) {
					PixDto pix_in_link_group = (PixDto)iter.next();
					if (pix_in_link_group.getPatientID()!=null && 
				        pix_in_link_group.getIdentityDom().getAuthUniversalID()!=null && 
				        localDomainsVector.contains(pix_in_link_group.getIdentityDom().getAuthUniversalID().trim()))
						link_group_to_be_deleted = false;
					if (pix_in_link_group.getPatientPK()!=null) {
						if (!pat_pks_in_link_group.contains(pix_in_link_group.getPatientPK())) pat_pks_in_link_group.add(pix_in_link_group.getPatientPK());
					}
				}
				
				//Verify if link group contain at least a patient with identity registered in configured domains.
				//If no local ids are present the patient should be deleted from db, otherwise should be recalculated the dominant id.
				if (link_group_to_be_deleted) {
					log_message.addInfo("Link group contains no more local patients: " + oldlinkgp + " (Deleting the group)");
					
					// For each patient key, the patient record is removed first, then its
					// potential-duplicate, declared-different and declared-same references, in
					// that order.
					for (Iterator iter = pat_pks_in_link_group.iterator(); iter.hasNext();) {
						
						String pat_pk_to_be_deleted = (String) iter.next();
						
						log_message.addFine("Deleting Patient and all references for patPK:"+pat_pk_to_be_deleted);
						new DeletePatient(pat_pk_to_be_deleted,true,log_message).execute();
						new DeletePotentialDuplicates(pat_pk_to_be_deleted,log_message).execute();
						new DeleteDeclaredDifferent(pat_pk_to_be_deleted,log_message).execute();
						new DeleteDeclaredSame(pat_pk_to_be_deleted,log_message).execute();
						
					}
				} else {
				
					log_message.addFine("Recalculating dominant for old link group: "+oldlinkgp);
				    // A surviving old group still holds a patient from a configured source, so
				    // only its dominant is recalculated.
				    new SetDominantInLinkGroup(oldlinkgp,device_config_PIX,log_message).execute();
				}
			}
			log_message.addFine("Recalculating dominant for new link group.");
			// The new group's dominant is recalculated only after every old group has been
			// handled.
			new SetDominantInLinkGroup(new_link_group_id,device_config_PIX,log_message).execute();
			
			log_message.addInfo("end notification process.");
			utx.commit();
			log_message.addInfo("Transaction commit.");
			// The ACK is built from device_config, not from the PIX configuration, and only after
			// the commit succeeds.
			Message ack = new MakeACK(in, device_config, log_message).execute();
			return ack;
		}
		catch (Throwable e1){
			try 
			{
				 utx.rollback();
				 log_message.addInfo("Transaction rollback.");
			} 
			catch (Exception e) 
			{
				// A failing rollback throws straight out with only its own message, so the error
				// entry below is skipped. The finally block still writes the log.
				throw new ApplicationException(e.getLocalizedMessage());
			}
			// The error entry carries the original Throwable, so the logged record keeps the real
			// cause.
			log_message.addError("[PIX] PixNotification Failed (look inside for message and exception)", e1);
			ApplicationException eb = new ApplicationException(e1);
			eb.setStackTrace(e1.getStackTrace());
			throw eb;
		}
		finally {
			// Runs on success and failure alike, so every notification gets exactly one log write
			// with its duration.
			long end = System.currentTimeMillis();
			log_message.addInfo("PixNotifyEJB.processMessage exec in " + (end-millis)+ " ms");
			log_message.log();
		}
	}
}
