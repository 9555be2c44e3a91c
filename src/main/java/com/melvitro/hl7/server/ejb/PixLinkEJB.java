/*
 * Links two patients named in a message. processMessage reads the two patient IDs, looks up each
 * one's PIX entries, loads both patients and links them inside one user transaction, then returns
 * an ACK built from the message. Every step records into one ArchiveLogMessage. The finally block
 * writes that message once, with the elapsed time, whether the link succeeded or failed. Any
 * failure rolls the transaction back and is rethrown as an ApplicationException.
 */
package com.melvitro.hl7.server.ejb;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.GetLINKPatientIDs;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.Link;
import com.melvitro.hl7.command.MakeACK;
import com.melvitro.hl7.command.datamodel.RetrievePatients;
import com.melvitro.hl7.command.datamodel.RetrievePixs;
import com.melvitro.hl7.server.interfaces.PixLinkLocal;
import com.melvitro.hl7.server.interfaces.PixLinkRemote;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

import java.net.Inet4Address;
import java.util.ArrayList;

import javax.transaction.UserTransaction;

/**
 * Patient Link Manual
 */

@Deprecated
public class PixLinkEJB implements PixLinkLocal, PixLinkRemote {
	
	private UserTransaction utx;
	private PipeParser pipeparser = new PipeParser();
	
	private AuditLogger logger = null;
	
	@Override
	public Message processMessage(Message in, HL7Device device_config) throws ApplicationException{
		
		//A bit dirty, but put the logger here and not in the constructor
		//So each time we process the message use the correct log.
		logger = LogFactory.getAuditLogger(device_config.getHL7DeviceName());
		
		ArchiveLogMessage log_message = new ArchiveLogMessage(new Action("HL7 LINK"), null, logger);
		// The sending facility is read before the try, so the log subject is already set when a
		// later failure reaches the finally block.
		String sf = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
		log_message.setSubject("LINK from " + sf);
		long millis = System.currentTimeMillis();
		
		PatientID[] patientIds = null;
		try {
			 utx.begin();
			 log_message.addInfo("Transaction begin");
			 
			 log_message.addInfo(pipeparser.encode(in));
			
			patientIds = new GetLINKPatientIDs(in, device_config, log_message).execute();
			//Retrieving Pixs
			ArrayList<PixDto> pix1 = new RetrievePixs(null, patientIds[0].getId(), patientIds[0].getDomainPk(), log_message).execute();
			// Only indexes 0 and 1 are used as the two patients. A message yielding fewer IDs
			// fails here with an index error, which the catch turns into a rollback and an
			// ApplicationException.
			ArrayList<PixDto> pix2 = new RetrievePixs(null, patientIds[1].getId(), patientIds[1].getDomainPk(), log_message).execute();
			
			// If either patient has no PIX entry, the link stops before anything is written. The
			// thrown exception takes the same rollback path as any other failure.
			if ((pix1 == null) || (pix1.size() == 0) || (pix2 == null) || (pix2.size() == 0)){
				String error = "Link NOT performed: at least one of the Patients to Link doesn't exists";
				log_message.addInfo("[PIX] Link: "+ error);
				throw new ApplicationException(error);
			}
			 
			//retrieving Patients
			String patPK1 = pix1.get(0).getPatientPK();
			// Only the first PIX entry of each list supplies the patient key passed to
			// RetrievePatients.
			String patPK2 = pix2.get(0).getPatientPK();
			ArrayList<PixPatientDto> pats = new RetrievePatients(new String[] {patPK1, patPK2}, true, log_message).execute();
			
			// Besides the two loaded patients, in the order retrieved, the link receives the JVM's
			// user.name property and the local host's address.
			new Link(pats.get(0), pats.get(1), System.getProperty("user.name"), Inet4Address.getLocalHost().getHostAddress(), device_config, log_message).execute();
			
			log_message.addInfo("end Link.");			  
			utx.commit();
			log_message.addInfo("Transaction commit.");
			// The ACK is built only after the commit succeeds.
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
				// A failing rollback throws straight out with only the rollback's message, so the
				// error entry below is not added for the original failure. The finally block still
				// writes the log.
				throw new ApplicationException(e.getLocalizedMessage());
			}
			log_message.addError("[PIX] Link: PixLink Failed (look inside for message and exception)", e1);
			ApplicationException eb = new ApplicationException(e1);
			eb.setStackTrace(e1.getStackTrace());
			throw eb;
		}
		finally {
			// The elapsed time is measured from millis, taken before the try.
			log_message.addInfo("PixLinkEJB.processMessage exec in " + (System.currentTimeMillis()-millis)+ " ms");
			log_message.log();
		}
	}
}
