/*
 * Runs a patient demographics query for one device. processMessage rebinds the audit logger to
 * that device's name, hands the message to a PDQuery built from the device configuration, and
 * returns the reply. Any Throwable is logged as a severe record after a rollback attempt, then
 * rethrown as an ApplicationException.
 */
package com.melvitro.hl7.server.ejb;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.hl7.applications.pdq.PDQuery;
import com.melvitro.hl7.server.interfaces.PdqQueryLocal;
import com.melvitro.hl7.server.interfaces.PdqQueryRemote;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.transaction.UserTransaction;

/**
 * Session Bean implementation class Pdq
 */
@Deprecated
public class PdqQueryEJB implements PdqQueryLocal, PdqQueryRemote {

	private UserTransaction utx;
	private PipeParser pipeparser = new PipeParser();
	
	private AuditLogger logger = null;
	
	public Message processMessage(Message in, HL7Device device_config) throws  ApplicationException
	{	
		
		//A bit dirty, but put the logger here and not in the constructor
		//So each time we process the message use the correct log.
		logger = LogFactory.getAuditLogger(device_config.getHL7DeviceName());
		
		try {
			PDQuery querycommand = new PDQuery(device_config);
			return querycommand.processMessage(in);
		} catch (Throwable e1){
			LogRecord error = new LogRecord(Level.SEVERE, "[PDQ] Query EJB: Query Failed (Rollback)");
			error.setThrown(e1);
			// If the rollback itself fails, its reason is appended to the record's text. The
			// original failure stays attached through setThrown.
			try {
				utx.rollback();
			}
			catch (Exception e)  {
				error.setMessage(error.getMessage()+"(No Rollback:"+e.getLocalizedMessage()+")");
			}
			finally {
			 // The record is written in finally, so it is logged whether or not the rollback
			 // succeeded.
			 logger.log(error);
			}
			// The ApplicationException wraps the original Throwable and copies its stack trace, so
			// callers see where the query failed.
			ApplicationException eb = new ApplicationException(e1);
			eb.setStackTrace(e1.getStackTrace());
			throw eb;
		}
	}
}
