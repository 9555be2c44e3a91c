package com.melvitro.hl7.server.ejb;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.hl7.command.GetMSH8Security;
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
import com.melvitro.hl7.server.interfaces.PatientAdmitRegisterLocal;
import com.melvitro.hl7.server.interfaces.PatientAdmitRegisterRemote;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.hl7.util.forwardQ.Hl7FQUtil;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

import java.util.ArrayList;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * Patient Admit/Register.
 */
@Deprecated
public class PatientAdmitRegisterEJB implements PatientAdmitRegisterLocal, PatientAdmitRegisterRemote {

		private UserTransaction utx;
		
		private PipeParser pipeparser = new PipeParser();
		
		private AuditLogger logger = null;
		
		@Override
		public Message processMessage(Message in, HL7Device device_config, boolean noMatch) throws ApplicationException{
			
			//A bit dirty, but put the logger here and not in the constructor
			//So each time we process the message use the correct log.
			logger = LogFactory.getAuditLogger(device_config.getHL7DeviceName());
			
			long millis = System.currentTimeMillis();
			ArchiveLogMessage log_message = new ArchiveLogMessage(new Action("HL7 FEED"), null, logger);
			String sf = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
			new GetMSHSendingApplicationForPrinting(in, log_message).execute();
			log_message.setSubject("FEED from " + sf);
			
			PatientID[] patientIds = null;
			MatchingPatients matchingPatients = null;
			boolean queueNotification = false; //boolean to activate the update notification based on queue
			boolean notifications_queued = false; //Is true if Notifications were queued
			Hl7FQUtil forwardUtil = new Hl7FQUtil();
			try 
			{			 
				 System.out.println("Transaction starting...");
				 utx.begin();
				 System.out.println("...Transaction started.");
				 log_message.addInfo("Transaction begin");
				 
				 log_message.addInfo(pipeparser.encode(in));
				 
				 boolean updateOnInsert = false;
				 // Without a PIX extension, updateOnInsert stays false, and an already known
				 // patient is left unchanged.
				 if (device_config.getPixExtension()!=null) {
					 updateOnInsert = device_config.getPixExtension().getPixUpdateOnInsert();
				 }
				 
				 // If this array is empty, patientIds[0] below throws, and the catch rolls back
				 // and answers with a UNK error ACK.
				 patientIds = new GetPIDPatientIDs(in, device_config, log_message).execute();
				 //Normalize domain
				 for (int i=0; i < patientIds.length; i++){
					 patientIds[i] = new NormalizeDomain(patientIds[i], in, log_message, device_config).execute();
				 }
				 
				 //Persist the domain (if not already exists, creates also domain_entity)
				 for (int i=0; i < patientIds.length; i++){
					 // Runs after normalization so the persisted domain and its PK match the
					 // normalized ID that RetrievePixs looks up by PK.
					 String domainPK = new UpdateIdentityDomain(patientIds[i], device_config, log_message).execute();
					 patientIds[i].setDomainPk(domainPK);
				 }
				 
				 //The first patients id is the "main" one
				 ArrayList pix = new RetrievePixs(null, patientIds[0].getId(), patientIds[0].getDomainPk(), log_message).execute();
				 
				//check if the given ID exists already
				if ((pix != null) && (pix.size() != 0)){
					
					log_message.addInfo("Patient Already Exists:" + patientIds[0].toHL7String());
					if (updateOnInsert) {
						log_message.addInfo("updateOnInsert is true: Update patient.");
						// Only the first PIX found is updated.
						PixDto toupdate = (PixDto) pix.get(0);
						matchingPatients = new PatientUpdateProcedure(in, patientIds, toupdate, noMatch, device_config, log_message).execute();
					} else {
						log_message.addInfo("updateOnInsert is false: Do Nothing.");
					}
					
				}
				else { //ID not known in patient-data
					log_message.addInfo("Patient Doesn't already exist. Create Patient");
					matchingPatients = new PatientInsertProcedure(in, patientIds, noMatch, device_config, log_message).execute();
				}
				
				String security = new GetMSH8Security(in, log_message).execute();
				// Checked only after the insert or update has run, so the throw lands in the
				// catch, which undoes all of that work and returns an error ACK. The value is
				// trimmed and compared ignoring case.
				if (security!=null && security.trim().equalsIgnoreCase("ROLLBACK")){
					throw new ApplicationException("Feed abort, MSH-8:ROLLBACK");
				}
				
				
				//Start update notifications
				//Update notification can be queued, in this case
				//the queueNotification flag should be true. Otherwise it is false and the notifications are sent 
				//after the transaction commit
				log_message.addInfo("Starting Udpate notification. QueueNotification:"+queueNotification);
				// matchingPatients stays null when the patient exists and updateOnInsert is false.
				if (matchingPatients != null && matchingPatients.isLinkGroupChanged()) {
					if (matchingPatients.getLinkIDBeforeMatching()!=null) {
						//The update notification exit with a boolean. Value True means that notifications were queued
						notifications_queued = new UpdateNotification(matchingPatients.getLinkIDBeforeMatching(), matchingPatients.getLinkIDDomain(), queueNotification, forwardUtil, device_config, log_message).execute();
					}
					if (matchingPatients.getLinkIDAfterMatching()!=null) { //If ID link after matching is null, we do not send notification
						// |= keeps the flag true if either call queued something.
						notifications_queued |= new UpdateNotification(matchingPatients.getLinkIDAfterMatching(), matchingPatients.getLinkIDDomain(),queueNotification, forwardUtil, device_config, log_message).execute();
					}
				} else {
					log_message.addInfo("Link group not changed. No Update notification.");
				}
				 
				// The ACK is built before the commit, so a failure while building it also rolls
				// back the feed.
				Message ack =  new MakeACK(in, device_config, log_message).execute();
				 
				utx.commit();
				
				 //If notifications were queued, tell the forward manager
				 //that there are new notifications.
				log_message.addInfo("Transaction commit.");
				 // Reached only after a successful commit. Any failure before this point goes
				 // through the catch and skips the notification.
				 if (notifications_queued) {
					 forwardUtil.notifyForwardManag(log_message);
				 }
				 
				 return ack;
			}
			catch (Throwable e1){
				try 
				{
					// Roll back only in these states. After a failed begin or a completed commit,
					// there is no transaction left to undo.
					if (utx.getStatus()==Status.STATUS_ACTIVE || utx.getStatus()==Status.STATUS_MARKED_ROLLBACK)
						utx.rollback();
					log_message.addInfo("Transaction rollback.");
				} 
				catch (Exception e) 				{
					// If the rollback fails, the caller gets an exception instead of an error ACK,
					// and the finally block still writes the log.
					throw new ApplicationException(e.getLocalizedMessage());
				}
				log_message.addError("PatientAdmitRegisterEJB Failed (look inside for message and exception)", e1);
				//Answer with "error" message
				Message ack = null;
				if (e1 instanceof WrongDomainException) {
					// A domain failure is reported against PID-3, component 4. Other failures
					// carry no location.
					ack = new MakeACKError(in, device_config, e1, "PID", "3", "4", log_message).execute();
				} else {
					ack = new MakeACKError(in, device_config, e1, "UNK", "0",  "0", log_message).execute();
				}
				return ack;
			} finally {
				// Runs on every path, including a failed rollback, so the log is written exactly
				// once per message.
				long end = System.currentTimeMillis();
				log_message.addInfo("PatientAdmitRegisterEJB.processMessage exec in " + (end-millis)+ " ms");
				log_message.log();
			}
		}
}
