/*
 * Deletes the patient record named by an HL7 message inside a user transaction and answers with an
 * ACK. The sending facility and application are read for the log first; then DeletePatientRecord
 * runs, the ACK is made and the transaction commits. Any throwable rolls back and returns an error
 * ACK, and finally records the elapsed time and flushes the log.
 */
package com.melvitro.hl7.server.ejb;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.command.GetMSHSendingApplicationForPrinting;
import com.melvitro.hl7.command.DeletePatientRecord;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.MakeACK;
import com.melvitro.hl7.command.MakeACKError;
import com.melvitro.hl7.command.base.WrongDomainException;
import com.melvitro.hl7.server.interfaces.PixDeletePersonInfoLocal;
import com.melvitro.hl7.server.interfaces.PixDeletePersonInfoRemote;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

@Deprecated
public class PixPersonInfoDeleteEJB implements PixDeletePersonInfoLocal,PixDeletePersonInfoRemote {

	private UserTransaction utx;
	private PipeParser pipeparser = new PipeParser();
	/**
	 * Replaced on each call by the audit logger for the calling device.
	 */
	private AuditLogger logger=null;
	
	@Override
	public Message processMessage(Message in, HL7Device device_config,
			boolean noMatch) throws ApplicationException {
		logger=LogFactory.getAuditLogger(device_config.getHL7DeviceName());

		
		ArchiveLogMessage log_message=new ArchiveLogMessage(new Action("HL7 DELETE"),null,logger);
		
		String sf=new GetMSHSendingFacilityForPrinting(in,log_message).execute();
		new GetMSHSendingApplicationForPrinting(in,log_message).execute();
		
		log_message.setSubject("DELETE from "+sf);	
		// Timing starts after the MSH reads, so the reported milliseconds exclude them.
		long millis=System.currentTimeMillis();
		
		try {
			try {
				utx.begin();
				
				log_message.addInfo("Transaction begin");
				
				new DeletePatientRecord(in, device_config, log_message).execute();
				// Made before commit, so a failure while building the ACK also undoes the delete.
				Message ack=new MakeACK(in, device_config,log_message).execute();
				
				utx.commit();
				log_message.addInfo("Transaction commit.");
				return ack;
			}catch (Throwable t){
				try {
					// Rollback runs only for an active or rollback-marked transaction; if rollback
					// itself fails, an ApplicationException is thrown instead of an error ACK.
					if(utx.getStatus()==Status.STATUS_ACTIVE||utx.getStatus()==Status.STATUS_MARKED_ROLLBACK)
						utx.rollback();
					
					log_message.addInfo("Transaction rollback."); 
					
				} catch (Exception e) {
					throw new ApplicationException(e.getLocalizedMessage());
				}   
				log_message.addError("PersonInfoDelete Failed (look inside for message and exception).", t);
				
				Message ack=null;
				// WrongDomainException points the error at PID field 3, component 4; other
				// failures are reported as UNK with positions 0.
				if (t instanceof WrongDomainException){
				    ack=new MakeACKError(in, device_config,t , "PID", "3", "4",log_message).execute();
				}else{
					ack=new MakeACKError(in, device_config,t , "UNK", "0", "0",log_message).execute();
				}
				return ack;
			}
		}finally{
			log_message.addInfo("PixPersonInfoDeleteEJB.processMessage exec in "+(System.currentTimeMillis()-millis)+" ms");
			log_message.log();
		}
	}
}
