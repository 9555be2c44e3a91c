/*
 * Handles an incoming HL7 unlink message. It reads the sending facility and patient IDs from the
 * message, finds the PIX entry for the first ID, loads that patient's record and unlinks it, then
 * answers with an ACK. The lookups and the unlink share one user transaction. Any throwable rolls
 * the transaction back and is rethrown as an ApplicationException. A per-call archive log message
 * gathers the steps and the elapsed time, and is written in the finally block.
 */
package com.melvitro.hl7.server.ejb;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.GetPIDPatientIDs;
import com.melvitro.hl7.command.MakeACK;
import com.melvitro.hl7.command.UnLink;
import com.melvitro.hl7.command.datamodel.RetrievePatients;
import com.melvitro.hl7.command.datamodel.RetrievePixs;
import com.melvitro.hl7.server.interfaces.PixUnlinkLocal;
import com.melvitro.hl7.server.interfaces.PixUnlinkRemote;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

import java.net.Inet4Address;
import java.util.ArrayList;

import javax.transaction.UserTransaction;

@Deprecated
public class PixUnlinkEJB implements PixUnlinkLocal, PixUnlinkRemote {

	private UserTransaction utx;

	private PipeParser pipeparser = new PipeParser();
	/**
	 * Reassigned on every call from the device name, so the value is shared instance state between
	 * calls.
	 */
	private AuditLogger logger=null;

	@Override
	public Message processMessage(Message in, HL7Device device_config)
	throws ApplicationException {

		ArchiveLogMessage log_message=null; 
		logger=LogFactory.getAuditLogger(device_config.getHL7DeviceName()); 
		log_message=new ArchiveLogMessage(new Action("HL7 UNLINK"),null,logger);

		String sf=new GetMSHSendingFacilityForPrinting(in,log_message).execute();

		log_message.setSubject("UNLINK  from "+sf); 
		
		PatientID[] patientIds=null;
		long millis=System.currentTimeMillis();
		try {
			utx.begin();
			log_message.addInfo("Transaction begin");
			
			log_message.addInfo(pipeparser.encode(in)); 
			patientIds=new GetPIDPatientIDs(in,device_config,log_message).execute();
			
			//prima di fare l'unlink controllare che il paziente da linkare ci sia poiche' altrimenti java.lang.NullPointerException
			ArrayList<PixDto> pix=new RetrievePixs(null, patientIds[0].getId(), patientIds[0].getDomainPk(), log_message).execute();
			// This throw lands in the catch below, so the transaction is still rolled back and the
			// error is wrapped again.
			if(pix==null||pix.size()==0){
				String error = "Unlink NOT performed: Patient to Unlink doesn't exists";
				log_message.addInfo("[PIX] Unlink: "+error);
				throw new ApplicationException(error);
			}
			// Only the first PIX entry is used, even if the lookup returned several.
			String patPK=pix.get(0).getPatientPK();
			
			ArrayList patarray=new RetrievePatients(new String[]{patPK}, 
					true,
					log_message).execute();
			
			
			//unlink
			new UnLink((PixPatientDto) patarray.get(0),
					System.getProperty("user.name"),
					Inet4Address.getLocalHost().getHostAddress(),
					device_config,
					log_message).execute();

			log_message.addInfo("end Unlink.");
			utx.commit();
			log_message.addInfo("Transaction commit.");
			
			// The ACK is built only after the commit succeeds, so the sender is acknowledged only
			// for a committed unlink.
			Message ack=new MakeACK(in, device_config,log_message).execute();
			return ack;
		} catch (Throwable t) {
			try {
				utx.rollback();
				log_message.addInfo("Transaction rollback.");
			} catch (Exception e) {
				// If rollback fails, this exception leaves before the original throwable is logged
				// with addError.
				throw new ApplicationException(e.getLocalizedMessage());
			}
			log_message.addError("[PIX] Unlink: PixUnlink Failed (look inside for message and exception)", t);
			ApplicationException eb = new ApplicationException(t);
			// Copies the original stack trace so the wrapper points to where the failure happened.
			eb.setStackTrace(t.getStackTrace());
			throw eb;
		}finally{
			log_message.addInfo("PixUnlinkEJB.processMessage exec in "+(System.currentTimeMillis()-millis)+" ms");
			log_message.log();
		}
	}
}
