/*
 * Handles an HL7 patient merge inside one user transaction. It reads the header fields used for
 * logging and audit, resolves the identity domain of each PID identifier, and looks up the PIX
 * entries of the first one. If entries exist, it resolves the MRG identifiers, moves the donor's
 * mergeable identifiers onto the survivor, deletes the donor, joins the two link groups and clears
 * duplicate and declared-same/different records for the donor. If none exist, a new patient is
 * created through the insert procedure, but only when the device's check-on-update flag is set.
 * Update notifications are queued during the transaction, and the forward manager is notified only
 * after commit; on failure the work is rolled back, a failure audit is built and an error ACK is
 * returned.
 */
package com.melvitro.hl7.server.ejb;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.GetEVN5UserID;
import com.melvitro.hl7.command.GetMRGPatientIDs;
import com.melvitro.hl7.command.GetMSH10MessageControlID;
import com.melvitro.hl7.command.GetMSHReceivingApplicationForPrinting;
import com.melvitro.hl7.command.GetMSHReceivingFacilityForPrinting;
import com.melvitro.hl7.command.GetMSHSendingApplicationForPrinting;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.GetPIDPatientIDs;
import com.melvitro.hl7.command.MakeACK;
import com.melvitro.hl7.command.MakeACKError;
import com.melvitro.hl7.command.MergeLinkGroups;
import com.melvitro.hl7.command.MergePixGroups;
import com.melvitro.hl7.command.PatientInsertProcedure;
import com.melvitro.hl7.command.RemoveMainAndNotMergeableIDsFromPatient;
import com.melvitro.hl7.command.SendAuditTrail;
import com.melvitro.hl7.command.UpdateNotification;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.command.base.WrongDomainException;
import com.melvitro.hl7.command.datamodel.DeleteDeclaredDifferent;
import com.melvitro.hl7.command.datamodel.DeleteDeclaredSame;
import com.melvitro.hl7.command.datamodel.DeletePatient;
import com.melvitro.hl7.command.datamodel.DeletePotentialDuplicates;
import com.melvitro.hl7.command.datamodel.DeletePotentialDuplicatesGroups;
import com.melvitro.hl7.command.datamodel.RetrievePatient;
import com.melvitro.hl7.command.datamodel.RetrievePixs;
import com.melvitro.hl7.command.datamodel.SetDominantInLinkGroup;
import com.melvitro.hl7.command.datamodel.UpdateIdentityDomain;
import com.melvitro.hl7.matching.MatchingPatients;
import com.melvitro.hl7.server.interfaces.PixPatientMergeLocal;
import com.melvitro.hl7.server.interfaces.PixPatientMergeRemote;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.hl7.util.forwardQ.Hl7FQUtil;
import com.melvitro.log.audittrail2.PatientMergeDonor_Receive;
import com.melvitro.log.audittrail2.PatientMergeSurvival_Receive;
import com.melvitro.log.base.Action;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.General;
import com.melvitro.log.tables.ParticipantObjectIDType;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

import java.util.ArrayList;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

@Deprecated
public class PixPatientMergeEJB implements PixPatientMergeLocal,
		PixPatientMergeRemote {

	/**
	 * Marks out the transaction of each call; begin, commit and rollback all go through this one
	 * object.
	 */
	private UserTransaction utx;
	/**
	 * Used only to encode the incoming message as text for the log.
	 */
	private PipeParser pipeparser =  new PipeParser();
	/**
	 * Replaced on every call with the audit logger of the calling device.
	 */
	private AuditLogger logger = null;

	/**
	 * Kept as instance fields so the finally block can send whatever the success or failure path
	 * left here; every call resets them first, and they are shared by all calls on one instance.
	 */
	AuditMessage2 audit1 = null, audit2 = null;
	
	/**
	 * The noMatch flag reaches only PatientInsertProcedure. The method returns an ACK or an error
	 * ACK, and throws only when the rollback or the failure audit itself fails.
	 */
	@Override
	public Message processMessage(Message in, HL7Device device_config, boolean noMatch)
			throws ApplicationException {
		//initialization of parameters 
		logger = LogFactory.getAuditLogger(device_config.getHL7DeviceName());
		// Reset so that the finally block cannot send audits left over from an earlier call.
		audit1 = null;
		audit2 = null;
		ArchiveLogMessage log_message = new ArchiveLogMessage(
				new Action("HL7 MERGE"), null, logger);

		// These header values are read before the try block so that the failure audit in the catch
		// can still use them; if one of these reads throws, no transaction has been started.
		String sf = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
		String sa = new GetMSHSendingApplicationForPrinting(in, log_message).execute();
		String rf =	new GetMSHReceivingFacilityForPrinting(in, log_message).execute();
		String ra =	new GetMSHReceivingApplicationForPrinting(in, log_message).execute();
		String userID = new GetEVN5UserID(in, log_message).execute();
		log_message.setSubject("MERGE from "+sf);

		// Both the DURATION value in the audits and the final timing line are measured from this
		// start time.
		long millis = System.currentTimeMillis();
		
		/** INIZIO VARIABILI LOCALI */
		PatientID[] patientIds = null, mergeIds = null;
		PixPatientDto survivor = null, donor = null;
		// The MSH-10 control ID becomes the ID of the transaction participant object in every
		// audit.
		String transactionID = new GetMSH10MessageControlID(in, log_message).execute();

		// Never changed here, so each UpdateNotification is asked to queue its notification
		// through forwardUtil.
		boolean queueNotification = true;
		// Records whether any UpdateNotification reported a queued notification; it decides the
		// call after commit.
		boolean notifications_queued = false;
		Hl7FQUtil forwardUtil = new Hl7FQUtil();
		/** FINE VARIABILI LOCALI */
		try {
			// BEGIN TRANSACTION ///////////////////////////
			utx.begin();
			log_message.addInfo("Transaction begin");
			log_message.addInfo(pipeparser.encode(in));

			boolean createOnOpdate = false;
			
			// Without a PIX extension, createOnOpdate stays false and a missing patient is not
			// created.
			if (device_config.getPixExtension() != null) {
				createOnOpdate = device_config.getPixExtension().getPixCheckOnUpdate();
			}

			/** INIZIO ESTRAZIONE DATI DAL MESSAGGIO HL7 */
			String LINK_DOMAIN_PK = device_config.getPixExtension().getPixLinkDomainTranslated();
			/**************************************************************************/
			// CREATION AND FILLING PATIENT SECTION
			/**************************************************************************/
			/******************** RETRIEVE/CREATE IDENTITYS IDS -> PATIENT *******************/

			patientIds = new GetPIDPatientIDs(in, device_config, log_message).execute();

			// Each PID identifier has its domain PK resolved and written back into the same array
			// element, so the lookups below can use getDomainPk().
			for (int i = 0; i < patientIds.length; i++) {
				String domainPK = new UpdateIdentityDomain(patientIds[i], device_config, log_message).execute();
				patientIds[i].setDomainPk(domainPK);
			}

			// Only the first PID identifier is used to find the survivor: a non-empty result
			// selects the merge branch, while null or empty selects the create-or-ignore branch.
			ArrayList pix = new RetrievePixs(null, patientIds[0].getId(), patientIds[0].getDomainPk(), log_message).execute();
			if (pix != null && pix.size() != 0) {

				mergeIds = new GetMRGPatientIDs(in, device_config, log_message).execute();
				// MRG identifiers get the same domain resolution as the PID identifiers, so that
				// mergeIds[0] can be looked up by domain PK.
				for (int i = 0; i < mergeIds.length; i++) {
					String domainPK = new UpdateIdentityDomain(mergeIds[i], device_config, log_message).execute();
					mergeIds[i].setDomainPk(domainPK);
				}
				
				
				/***** Creazione oggetto PIX del Donor */
				ArrayList mrg_pix = new RetrievePixs(null, mergeIds[0].getId(),  mergeIds[0].getDomainPk(), log_message). execute();

				if (mrg_pix == null || mrg_pix.size() == 0) {
					// A missing donor aborts the whole merge; the catch rolls back and returns an
					// error ACK.
					throw new ApplicationException("PIX Donor Patient ID doesn't exists:"+ mergeIds[0].toHL7String());
				}

				// Il paziente di origine e destinazione sono gli stessi
				if (CommonUtils.same((PixDto) pix.get(0), (PixDto) mrg_pix.get(0))) {
					// Merging a patient into itself is refused, judged by comparing the first PIX
					// entry of each side.
					throw new ApplicationException("PIX Donor and Merge Patient ID are the same:"+  mergeIds[0].toHL7String());
				}

				// FASE DI MERGE
				/***** IL PAZIENTE Sopravvissuto E' QUELLO CON PK COME NEL PIX ORIGINALE */
				String survivor_PatientPK =  ((PixDto) pix.get(0)).getPatientPK();
				// The survivor owns the first PIX entry found for PID; the donor owns the first
				// entry found for MRG.
				survivor = new RetrievePatient(survivor_PatientPK, false, log_message).execute();
				String donor_PatientPK =  ((PixDto) mrg_pix.get(0)).getPatientPK();
				// The donor is read before DeletePatient removes it, so its name and DTO remain
				// available for the audits.
				donor = new RetrievePatient(donor_PatientPK, false, log_message). execute();

				//Recupero linkIDs del donor/survivor
				PixDto survivor_link_group_pix = (PixDto) new RetrievePixs(survivor_PatientPK, null, LINK_DOMAIN_PK, log_message).execute().iterator().next();
				// Each patient's link group ID is the patient ID of its first PIX entry in the
				// link domain; iterator().next() needs at least one such entry for both patients.
				PixDto donor_link_group_pix = (PixDto) new RetrievePixs(donor_PatientPK, null, LINK_DOMAIN_PK, log_message).execute().iterator().next();
				String survivor_link_group_id = survivor_link_group_pix.getPatientID();
				String donor_link_group_id    = donor_link_group_pix.getPatientID();
				
				// Recupero i domini mergeable
				String[] mergeable_domains = device_config.getPixExtension().getPixMergeableDomainsTranslated();

				// get patient's domains (Donor)
				ArrayList<PixDto> donor_pixs = new RetrievePixs(donor_PatientPK, null, null, log_message).execute();
				// Remove From Donor PIXs the one with MAIN result of
				// MergePatientIDs;
				// Remove From Donor PIXs the ones related to domains not
				// included in mergeable_domains.
				ArrayList<PixDto> donor_pixs_after_delete = new RemoveMainAndNotMergeableIDsFromPatient(
						donor_pixs, mergeIds[0].getId(), mergeable_domains,
						device_config, log_message).execute();
				
				// Aggiungo gli id del donor al survivor
				new MergePixGroups(survivor_PatientPK,
						donor_pixs_after_delete, device_config, log_message)
						.execute();
				// Rimuovo il paziente Donor
				new DeletePatient(donor_PatientPK, false, log_message).execute();	
				// Unifico i link group dei pazienti
				String[] patsMoved = new MergeLinkGroups(survivor_link_group_id, donor_link_group_id, device_config, log_message).execute();	
				
				// Aggiorno il dominante dei link group
				new SetDominantInLinkGroup(survivor_link_group_id, device_config, log_message).execute();
				// The dominant patient is set again for both group IDs after MergeLinkGroups has
				// moved patients between them.
				new SetDominantInLinkGroup(donor_link_group_id,    device_config, log_message).execute();
				
				//Rimuovo potenziali duplicati del donor e dei pazienti spostati nel link group del survivor
				new DeletePotentialDuplicates(donor_PatientPK, log_message).execute();
				// The survivor is checked against the patients moved out of the donor's link
				// group, so that duplicate records among them are removed.
				new DeletePotentialDuplicatesGroups(new String[] { survivor_PatientPK }, patsMoved, log_message).execute();
				
				//Rimuovo patients declared different del donor
				new DeleteDeclaredDifferent(donor_PatientPK, log_message).execute();
				
				//Rimuovo declared same del donor
				new DeleteDeclaredSame(donor_PatientPK, log_message).execute();
				
				// Update Notification for both link groups
				notifications_queued = new UpdateNotification(donor_link_group_id,  LINK_DOMAIN_PK, queueNotification, forwardUtil, device_config, log_message).execute();
				// The |= keeps the flag true if either of the two notifications was queued.
				notifications_queued |= new UpdateNotification(survivor_link_group_id, LINK_DOMAIN_PK, queueNotification, forwardUtil, device_config, log_message).execute();
				
				// LOG FASE DI MERGE
				audit1 = new PatientMergeSurvival_Receive(
						General.EventOutcomeIndicator.SUCCESS.getCode(),
						device_config.getHL7DeviceName(),
						"Example Health Systems",
						AuditSourceType.IHE_PIX_MANAGER,
						new ActiveParticipant(sf+"|"+sa,
								"Sending Facility|Sending Application"),
						new ActiveParticipant(rf+"|"+ra,
								"Receiving Facility|Receiving Application"),
						userID == null ? null : new ActiveParticipant(userID,
								"User ID"),
						new ParticipantObject(patientIds[0].toHL7String(),
								survivor.getFamilyName() + " "
										+ survivor.getGivenName(), null,
								"Patient Data", survivor.toStringDto(false,
										false).getBytes()),
						new ParticipantObject(mergeIds[0].toHL7String(),
								donor.getFamilyName() + " "
										+ donor.getGivenName(), null,
								"Merged Patient Data", donor.toStringDto(false,
										false).getBytes()),
						ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED,
						new ParticipantObject(
								transactionID,
								ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED
										.getdisplayName().getValue(), null,
								"DURATION", String.valueOf(System
										.currentTimeMillis()
										- millis).getBytes()));
				// The donor audit has no separate survivor object. Both audits are only built
				// here; they are sent in the finally block after commit, and their DURATION is
				// taken when they are built.
				audit2 = new PatientMergeDonor_Receive(
						General.EventOutcomeIndicator.SUCCESS.getCode(),
						device_config.getHL7DeviceName(),
						"Example Health Systems",
						AuditSourceType.IHE_PIX_MANAGER,
						new ActiveParticipant(sf+"|"+sa,
								"Sending Facility|Sending Application"),
						new ActiveParticipant(rf+"|"+ra,
								"Receiving Facility|Receiving Application"),
						userID == null ? null : new ActiveParticipant(userID,
								"User ID"),
						new ParticipantObject(mergeIds[0].toHL7String(),
								donor.getFamilyName() + " "
										+ donor.getGivenName(), null,
								"Patient Data", donor.toStringDto(false, false)
										.getBytes()),
						ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED,
						new ParticipantObject(
								transactionID,
								ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED
										.getdisplayName().getValue(), null,
								"DURATION", String.valueOf(System
										.currentTimeMillis()
										- millis).getBytes()));
			} else {
				//Destination Patient doesn't exists.
				log_message.addInfo("Patient Doesn't Exists:"+patientIds[0].toHL7String());
				
				// The identifier is unknown, so the message acts as an update that may create the
				// patient.
				if (createOnOpdate) {
					log_message.addInfo("CheckOnUpdate is true: Create a new patient.");
					MatchingPatients matchingPatients = new PatientInsertProcedure(in,
							patientIds, noMatch, device_config, log_message).execute();
					
					// PatientInsertProcedure may return null. Notifications are queued only when
					// matching changed the link group, one for the old link ID and one for the
					// new, each only if it is not null.
					if (matchingPatients != null && matchingPatients.isLinkGroupChanged()) {
						if (matchingPatients.getLinkIDBeforeMatching() != null) { 
							notifications_queued = new UpdateNotification(
									matchingPatients.getLinkIDBeforeMatching(),
									matchingPatients.getLinkIDDomain(),
									queueNotification, forwardUtil, device_config, log_message).execute();
						}
						if (matchingPatients.getLinkIDAfterMatching() != null) {
							notifications_queued |= new UpdateNotification(
									matchingPatients.getLinkIDAfterMatching(),
									matchingPatients.getLinkIDDomain(),
									queueNotification, forwardUtil, device_config, log_message).execute();
						}
					} else {
						// Also reached when the procedure returned null.
						log_message.addInfo("Link group not changed. No Update notification.");
					}
					
				} else {
					log_message.addInfo("CheckOnUpdate is false: Do Nothing.");
				}
			}

			
			// The ACK is built before commit, so a failure while building it also rolls back the
			// merge.
			Message ack = new MakeACK(in, device_config, log_message).execute();
			// END TRANSACTION ////////////////////////////
			utx.commit();
			log_message.addInfo("Transaction commit.");

			// Reached only after a successful commit; a commit failure goes to the catch and skips
			// this call.
			if (notifications_queued) {
				forwardUtil.notifyForwardManag(log_message);
			}
			
			return ack;
		} catch (Throwable e1) {
			try {
				// Rollback runs only while the transaction is active or marked for rollback; with
				// any other status, such as after a completed commit, it is skipped.
				if(utx.getStatus() == Status.STATUS_ACTIVE || utx.getStatus() == Status.STATUS_MARKED_ROLLBACK){
					utx.rollback();
				}	
				log_message.addInfo("Transaction rollback.");
			} catch (Exception e) {
				// A failing status check or rollback replaces the original error, and no error ACK
				// is returned, although the finally block still runs.
				throw new ApplicationException(e.getLocalizedMessage());
			}
			
			log_message.addError("PatientMerge Failed (look inside for message and exception)", e1);
			
			/**
			 * REGISTRO UN LOG DI ERRORE
			 */
			try {
				// Cleared so that only the failure audit is sent, even if the success audits had
				// already been built before the failure, for example when commit throws.
				audit2 = null;
				/**
				 * LOG
				 */
				audit1 = new PatientMergeSurvival_Receive(
						General.EventOutcomeIndicator.SERIOUSFAILURE.getCode(),
						device_config.getHL7DeviceName(),
						"Example Health Systems",
						AuditSourceType.IHE_PIX_MANAGER,
						new ActiveParticipant(sf+"|"+sa,
								"Sending Facility|Sending Application"),
						new ActiveParticipant(rf+"|"+ra,
								"Receiving Facility|Receiving Application"),
						userID == null ? null : new ActiveParticipant(userID,
								"User ID"),
						new ParticipantObject(patientIds != null && patientIds.length > 0
										? patientIds[0].toHL7String() : "Unknown",
								survivor != null ? survivor.getFamilyName()
										+ " " + survivor.getGivenName()
										: "Unknown", null, "Patient Data",
								survivor != null ? survivor.toStringDto(false,
										false).getBytes() : null),
						new ParticipantObject(mergeIds != null && mergeIds.length > 0
										? mergeIds[0].toHL7String() : "Unknown",
								donor != null ? donor.getFamilyName() + " "
										+ donor.getGivenName() : "Unknown",
								null, "Merged Patient Data", donor != null ? donor
										.toStringDto(false, false).getBytes()
										: null),
						ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED,
						new ParticipantObject(
								transactionID,
								ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED
										.getdisplayName().getValue(), null,
								"Timestamp", String.valueOf(System
										.currentTimeMillis()
										- millis).getBytes()));
			} catch (Exception e) {
				// Wrapping keeps the stack trace of the audit failure on the ApplicationException
				// that is thrown.
				ApplicationException e1b = new ApplicationException(e);
				e1b.setStackTrace(e.getStackTrace());
				throw e1b;
			}
	
			Message ack = null;
			// A WrongDomainException gets an error ACK with PID, 3, 4 as its location arguments;
			// any other failure gets UNK, 0, 0.
			if (e1 instanceof WrongDomainException) {
				ack = new MakeACKError(in, device_config, e1, "PID", "3", "4", log_message).execute();
			} else {
				ack = new MakeACKError(in, device_config, e1, "UNK", "0", "0", log_message).execute();
			}

			return ack;
		} finally {
			
			// The finally block runs on every path, including exceptions thrown from the catch.
			log_message.addInfo("PixPatientMergeEJB.processMessage exec in "+ (System.currentTimeMillis()-millis)+ " ms");
			
			// Audits are sent after commit or rollback, so their sending does not take part in the
			// transaction.
			if (audit1 != null) {
				new SendAuditTrail(audit1, device_config, log_message).execute();
			}
			if (audit2 != null) {
				new SendAuditTrail(audit2, device_config, log_message).execute();
			}
			
			// Written last, so the log also holds the timing line and the entries made while
			// sending the audits.
			log_message.log();

		}
	}	
}
