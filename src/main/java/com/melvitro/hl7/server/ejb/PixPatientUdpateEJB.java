/*
 * Applies an HL7 patient update within a user transaction. The PID identifiers are extracted,
 * domain-normalized and given domain keys, and the first identifier then selects existing pix
 * records. With no record, a new patient is inserted only when the device's pix extension enables
 * check-on-update; otherwise the first record is updated. A changed link group triggers
 * notifications for the old and new link IDs, the ACK is built, the transaction commits, and
 * queued notifications go to the forward manager. Any throwable rolls back and yields an error ACK
 * instead.
 */
package com.melvitro.hl7.server.ejb;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.hl7.command.GetMSHSendingApplicationForPrinting;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.GetPIDPatientIDs;
import com.melvitro.hl7.command.MakeACK;
import com.melvitro.hl7.command.MakeACKError;
import com.melvitro.hl7.command.NormalizeDomain;
import com.melvitro.hl7.command.PatientInsertProcedure;
import com.melvitro.hl7.command.PatientUpdateProcedure;
import com.melvitro.hl7.command.UpdateNotification;
import com.melvitro.hl7.command.base.WrongDomainException;
import com.melvitro.hl7.command.datamodel.RetrievePixs;
import com.melvitro.hl7.command.datamodel.UpdateIdentityDomain;
import com.melvitro.hl7.matching.MatchingPatients;
import com.melvitro.hl7.server.interfaces.PixPatientUpdateLocal;
import com.melvitro.hl7.server.interfaces.PixPatientUpdateRemote;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.hl7.util.forwardQ.Hl7FQUtil;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

import java.util.ArrayList;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

@Deprecated
public class PixPatientUdpateEJB implements PixPatientUpdateLocal , PixPatientUpdateRemote{

	/**
	 * Demarcates one transaction per processMessage call: it begins before any command runs and
	 * commits only after the ACK is built.
	 */
	private UserTransaction utx;
	
	private PipeParser pipeparser = new PipeParser();
	/**
	 * Reassigned on every call to the audit logger named after the device, so calls for different
	 * devices on one instance share this field.
	 */
	private AuditLogger logger=null;
	
	
	@Override
	public Message processMessage(Message in, HL7Device device_config,
			boolean noMatch) throws ApplicationException {

		logger=LogFactory.getAuditLogger(device_config.getHL7DeviceName()); 
		ArchiveLogMessage log_message=new ArchiveLogMessage(new Action("HL7 UPDATE"),null,logger);

		String sf=new GetMSHSendingFacilityForPrinting(in,log_message).execute();
		new GetMSHSendingApplicationForPrinting(in,log_message).execute();
		log_message.setSubject("UPDATE from "+sf); 
		// Start time for the elapsed-ms entry written in finally; the MSH reads above are not
		// counted.
		long millis=System.currentTimeMillis();
		
		PatientID[] patientIds=null;
		
		MatchingPatients matchingPatients=null;
		boolean queueNotification=false;
		// Accumulates whether any UpdateNotification queued work; the forward manager is notified
		// only when this is true and the commit succeeded.
		boolean notifications_queued=false;
		Hl7FQUtil forwardUtil=new Hl7FQUtil();
		try {
			try {
				utx.begin();
				
				log_message.addInfo("Transaction begin"); 
				// Stays false when the device has no pix extension, so an update for an unknown
				// patient is then only logged.
				boolean createOnOpdate=false;
	
	            
				if(device_config.getPixExtension()!=null){
					createOnOpdate=device_config.getPixExtension().getPixCheckOnUpdate();
				}
				
				log_message.addInfo(pipeparser.encode(in)); 
				//identifico l'identita' nel messaggio      	
				patientIds=new GetPIDPatientIDs(in,device_config,log_message).execute();
				
				// Normalizes every identifier in place before the next loop, so domain keys are
				// resolved for the normalized domains. An empty array reaches patientIds[0] below
				// and throws, and the catch turns that into a UNK error ACK.
				for(int i=0;i<patientIds.length;i++){
					patientIds[i]=new NormalizeDomain(patientIds[i],in,log_message,device_config).execute();
				}
				for (int i=0;i<patientIds.length;i++){
					// The stored key is what the retrieval below uses for patientIds[0].
					String domainPK=new UpdateIdentityDomain(patientIds[i],device_config,log_message).execute();
					patientIds[i].setDomainPk(domainPK);
				}
				
				//si puo' fare la query solo sul primo patient, poiche' si suppone che l'insieme di id in ingresso casti in un solo patient
				ArrayList<PixDto> pix=new RetrievePixs(null, patientIds[0].getId(), patientIds[0].getDomainPk(),log_message).execute();
				
				
								
				//il paziente da updatare non e' presente sul sistema
				if (pix==null||pix.size()==0){
					// Reached when the retrieval returns null or an empty list.
					log_message.addInfo("Patient Doesn't Exists:"+patientIds[0].toHL7String());
					if(createOnOpdate){
						log_message.addInfo("CheckOnUpdate is true: Create a new patient.");
						matchingPatients=new PatientInsertProcedure(in,patientIds,noMatch,device_config,log_message).execute();
					}else{ 
						log_message.addInfo("CheckOnUpdate is false: Do Nothing.");
					}
				}else if(pix!=null&&pix.size()!=0){
					
					// Only the first returned record is updated, even when several match.
					PixDto toupdate=pix.get(0);
					
					matchingPatients=new PatientUpdateProcedure(in,patientIds,toupdate,noMatch,device_config,log_message).execute();
				}
				log_message.addInfo("Starting Udpate notification.");
				// Notifies both the link group before matching and the one after, each only if
				// non-null; the |= keeps the result true if either call queued. Example: before
				// null and after set gives one notification.
				if (matchingPatients!=null&&matchingPatients.isLinkGroupChanged()){
					if (matchingPatients.getLinkIDBeforeMatching()!=null){
						notifications_queued=(new UpdateNotification(matchingPatients.getLinkIDBeforeMatching(), matchingPatients.getLinkIDDomain(), queueNotification,forwardUtil,device_config,log_message)).execute();
					}
					if (matchingPatients.getLinkIDAfterMatching()!=null){
						notifications_queued|=(new UpdateNotification(matchingPatients.getLinkIDAfterMatching(), matchingPatients.getLinkIDDomain(), queueNotification,forwardUtil,device_config,log_message)).execute();
					}
				}else {
					log_message.addInfo("Link group not changed. No Update notification.");
				}
				
				// Built before commit, so a failure while making the ACK still rolls the update
				// back.
				Message ack=new MakeACK(in, device_config,log_message).execute();
			
				
				utx.commit();
				log_message.addInfo("Transaction commit."); 
				// A commit failure jumps to the catch before this point, so nothing is forwarded
				// for rolled-back work.
				if(notifications_queued){
					forwardUtil.notifyForwardManag(log_message);
				}
				
				return ack;
			} catch (Throwable t) {
				try {
						
					// Rolls back only while the transaction is active or marked for rollback. A
					// failure in rollback or getStatus escapes as ApplicationException rather than
					// an error ACK, though finally still logs.
					if(utx.getStatus()==Status.STATUS_ACTIVE||utx.getStatus()==Status.STATUS_MARKED_ROLLBACK)
						utx.rollback();
					
					log_message.addInfo("Transaction rollback."); 
				} catch (Exception e) {
					throw new ApplicationException(e.getLocalizedMessage());
				}   						
	
				log_message.addError("PatientUpdate Failed (look inside for message and exception).", t); 
				Message ack=null;
				// A wrong identity domain is reported at PID field 3, component 4; any other
				// failure uses UNK with zero positions.
				if (t instanceof WrongDomainException){
				    ack=new MakeACKError(in, device_config,t , "PID", "3", "4",log_message).execute();
				}else{
					ack=new MakeACKError(in, device_config,t , "UNK", "0", "0",log_message).execute();
				}
				return ack;
	
			}
		}finally{
			// Runs for success, error ACK and thrown ApplicationException alike, so every call
			// writes its timing and flushes the log message.
			log_message.addInfo("PixPatientUdpateEJB.processMessage exec in "+(System.currentTimeMillis()-millis)+" ms"); 
			log_message.log();
		}


	}
}
