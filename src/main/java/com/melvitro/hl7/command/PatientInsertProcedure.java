/*
 * Runs the patient identity feed for one incoming message by storing a new patient with its
 * identifiers, linking it to any matching patient, flagging a possible duplicate and sending audit
 * records. execute first reads the printable sender and receiver names, the EVN-5 user and the
 * MSH-10 control ID, then inserts, matches and checks for duplicates in that order. The first
 * entry of _patientIds serves as the main identifier throughout. The audit and link_audit fields
 * carry records from the main path or the failure handler into the finally block, which sends
 * whichever were built.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.datamodel.InsertPatient;
import com.melvitro.hl7.command.datamodel.InsertPixs;
import com.melvitro.hl7.command.datamodel.InsertPotentialDuplicate;
import com.melvitro.hl7.matching.MatchingPatients;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.log.audittrail2.PatientInsert_Receive;
import com.melvitro.log.audittrail2.PatientLink;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.General;
import com.melvitro.log.tables.ParticipantObjectIDType;

import java.net.InetAddress;

/**
 * Perform a Patient Insert and Link Procedure.
 */

public class PatientInsertProcedure implements HL7CommandInterface {

	private Message _message;
	private HL7Device _deviceConfig 										= null;
	private ArchiveLogMessage _logMessage 									= null;
	/**
	 * Identifiers stored for the new patient; index 0 is used as the main identifier for matching
	 * and auditing, so the array needs at least one element.
	 */
	PatientID[] _patientIds													= null;
	/**
	 * Set only once InsertPatient returns; the failure handler reads null here as the patient
	 * never having been stored.
	 */
	PixPatientDto _patient 													= null;
	/**
	 * Passed unchanged to MatchAndLink as its last argument.
	 */
	boolean _nomatch														= false;
	
	/**
	 * Patient-insert audit record, success or failure, sent in the finally block when non-null.
	 */
	AuditMessage2 audit														= null;
	/**
	 * Link audit record, built only when matching found an existing patient and cleared on
	 * failure.
	 */
	AuditMessage2 link_audit												= null;
	
	public PatientInsertProcedure(Message message, PatientID[] patientIds, boolean noMatch, HL7Device deviceConfig, ArchiveLogMessage logMessage){
		_message = message;
		_deviceConfig = deviceConfig;
		_logMessage = logMessage;
		_patientIds = patientIds;
		_nomatch = noMatch;
	}

	@Override
	public MatchingPatients execute() throws ApplicationException{
		
		/**
		 * Gather information from message for audit log
		 */
		long millis 															= System.currentTimeMillis();
		// Read before the try block so that the failure audit can still name the sender and
		// receiver.
		String sf 																= new GetMSHSendingFacilityForPrinting(_message, _logMessage).execute();
		String sa 																= new GetMSHSendingApplicationForPrinting(_message, _logMessage).execute();
		
		String rf 																= new GetMSHReceivingFacilityForPrinting(_message, _logMessage).execute();
		String ra 																= new GetMSHReceivingApplicationForPrinting(_message, _logMessage).execute();
		
		String userID 														= new GetEVN5UserID(_message, _logMessage).execute();
		
		// Used as the transaction participant in both audits, next to the time elapsed since
		// millis.
		String transactionID													= new GetMSH10MessageControlID(_message, _logMessage).execute();
			
		/**
		 * Figure out, if this patient already exists, and establish links:
		 */
		try{			
			/**
			 * Insert the patient with all demographic information 
			 * (least common supported in PIX and in HL7 transactions)
			 */
			_patient = new InsertPatient(_message, _deviceConfig, _logMessage).execute();			
			
			/**
			 * Insert all pixs as listed:
			 */
			new InsertPixs(_patient.getPk(), _patientIds, _deviceConfig, _logMessage).execute();
			
			/**
			 * Perform an audit log on the new patient
			 */
			audit = new PatientInsert_Receive(
					General.EventOutcomeIndicator.SUCCESS.getCode(),
					_deviceConfig.getHL7DeviceName(),
					"Example Medical Systems",
					AuditSourceType.IHE_PIX_MANAGER,
					new ActiveParticipant(sf + "|" + sa, "Sending Facility|Sending Application",
										  null,
										  "unknown", 	//host address
										  "2"), 		//remote					
					new ActiveParticipant(rf + "|" + ra, "Receiving Facility|Receiving Application",
										  null,
										  InetAddress.getLocalHost().getHostAddress(), 	//host address 
										  "2"), 		//local					
					userID == null ? null : new ActiveParticipant(userID, "User ID"),										  
					new ParticipantObject(_patientIds[0].toHL7String(), _patient.getFamilyName() + " " + _patient.getGivenName(), null,
										  "Patient Data",
										  _patient.toStringDto(false, false).getBytes() 
										  ),
					ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED,																			
					new ParticipantObject(transactionID, ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED.getdisplayName().getValue(),
							null,						
							"DURATION",						
							String.valueOf(System.currentTimeMillis() - millis).getBytes()			
							)																	
					);
						
			/**
			 * Verify / Correct the links for this patient:
			 */
			MatchingPatients matchingPatients = new MatchAndLink(_patient, _patientIds[0], _deviceConfig, _logMessage, false, _nomatch).execute();
			/**
			 * Log the link to the matching patient:
			 */
			if (matchingPatients.getMatching()!=null){				
				// Built only when MatchAndLink found a matching patient; it records both patients
				// together with the match score and the identity and similarity thresholds, passed
				// as strings.
				link_audit = new PatientLink(General.EventOutcomeIndicator.SUCCESS.getCode(),
						_deviceConfig.getHL7DeviceName(),
						"Example Medical Systems",
						AuditSourceType.IHE_PIX_MANAGER,
						null,		
						
						new ActiveParticipant(rf + "|" + ra, "Receiving Facility|Receiving Application",
								  null,
								  InetAddress.getLocalHost().getHostAddress(), 		//host address 
								  "2"), 			//local
								  
						null,

						new ParticipantObject(_patientIds[0].toHL7String(), _patient.getFamilyName() + " " + _patient.getGivenName(), null,
								  "Patient Data",
								  _patient.toStringDto(false, false).getBytes() 
								  ),
		  
						new ParticipantObject(matchingPatients.getMatchingMainID().toHL7String(), matchingPatients.getMatching().getFamilyName() + " " + matchingPatients.getMatching().getGivenName(), null,
								  "Patient Data",
								  matchingPatients.getMatching().toStringDto(false, false).getBytes() 
								  ),		 		
								  
                        String.valueOf(matchingPatients.getMatchingScore()),
                        String.valueOf(matchingPatients.getIdentityThreshold()),
                        String.valueOf(matchingPatients.getSimilarThreshold()),
                                                                    												
                        ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED,																			
						new ParticipantObject(transactionID, ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED.getdisplayName().getValue(),
								null,						
								"DURATION",						
								String.valueOf(System.currentTimeMillis() - millis).getBytes()			
								)																	
								);					
			}
			/**
			 * Insert a potential duplicate warning if neccessary
			 */
			new InsertPotentialDuplicate(_patient, matchingPatients, _deviceConfig, _logMessage).execute();			
			
			return matchingPatients;
		}
		catch (Throwable e){
									
			// Any Throwable ends here, including errors from the audit constructors or
			// getLocalHost; the stack trace is joined one frame per line for the fine-level log.
			StringBuffer stackTrace = new StringBuffer();
			for (int i=0; i<e.getStackTrace().length; i++){
				stackTrace.append(e.getStackTrace()[i] + System.getProperty("line.separator"));
			}
			
			_logMessage.addFine("PatientInsertProcedure (Exception):" +
					e.getMessage() + "\r" +
					stackTrace.toString());			
			
			try{
				/**
				 * Setup audit log for failure:
				 */
				link_audit = null;				
				
				// Replaces any success record already built. The patient's name and data fall back
				// to "Unknown" and null when InsertPatient never returned. DURATION holds the
				// elapsed milliseconds as text, so a start at 1000 and a build at 1250 gives
				// "250".
				audit = new PatientInsert_Receive(
						General.EventOutcomeIndicator.MAJORFAILURE.getCode(),
						_deviceConfig.getHL7DeviceName(),
						"Example Medical Systems",
						AuditSourceType.IHE_PIX_MANAGER,
						new ActiveParticipant(sf + "|" + sa, "Sending Facility|Sending Application",
											  null,
											  "unknown", 	//host address
											  "2"), 		//remote
					
						new ActiveParticipant(rf + "|" + ra, "Receiving Facility|Receiving Application",
											  null,
											  InetAddress.getLocalHost().getHostAddress(), 	//host address 
											  "2"), 		//local
					
						userID == null ? null : new ActiveParticipant(userID, "User ID"),										  
					
						new ParticipantObject(_patientIds[0].toHL7String(), _patient != null ?
								_patient.getFamilyName() + " " + _patient.getGivenName() : "Unknown", null,
											  "Patient Data",
												/**
												 * Patient data only if the patient was inserted
												 */											  
											  _patient != null ? _patient.toStringDto(false, false).getBytes() : null 
											  ),
											  
						ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED,	
						
						new ParticipantObject(transactionID, ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED.getdisplayName().getValue(),
								null,						
								"DURATION",						
								String.valueOf(System.currentTimeMillis() - millis).getBytes()			
								)																										  
						);
			}
			catch (Exception ein){
				// A failure while building the audit is only logged, so the original error is
				// still rethrown below.
				_logMessage.addWarn("PatientInsertProcedure audit error", ein);
			}
		
			// The original Throwable is wrapped and its stack trace copied onto the wrapper, so
			// the caller's trace points at where the failure arose rather than at this line.
			ApplicationException eb = new ApplicationException(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;						
		}
		finally{
			/**
			 * Send audit trails:
			 */
			if (audit != null){
				// Runs on both paths; on failure link_audit was cleared above, so only the
				// patient-insert record is sent.
				new SendAuditTrail(audit, _deviceConfig, _logMessage).execute();
			}
			
			if (link_audit != null){
				new SendAuditTrail(link_audit, _deviceConfig, _logMessage).execute();
			}
		}
	}
}
