/*
 * Answers an HL7 PIX query by handing the message to a PixQuery built for the device and returning
 * its reply. On any throwable it attempts a rollback, logs the failure at SEVERE and rethrows it
 * wrapped in an ApplicationException.
 */
package com.melvitro.hl7.server.ejb;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.hl7.applications.pix.PixQuery;
import com.melvitro.hl7.server.interfaces.PixQueryLocal;
import com.melvitro.hl7.server.interfaces.PixQueryRemote;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.transaction.UserTransaction;

@Deprecated  
public class PixQueryEJB implements PixQueryLocal,PixQueryRemote {

	private UserTransaction utx;

	private PipeParser pipeparser = new PipeParser();
	private AuditLogger logger=null;

	public Message processMessage(Message in, HL7Device device_config) throws ApplicationException {
		logger=LogFactory.getAuditLogger(device_config.getHL7DeviceName()); 
		try {
			PixQuery querycommand=new PixQuery(device_config);
			return querycommand.processMessage(in);
		} catch (Throwable t) {
			try {
				// A failed rollback is only logged as a warning, so the query failure is still
				// reported and thrown.
				utx.rollback();
			} catch (Exception e) {

				LogRecord rberror=new LogRecord(Level.WARNING,"[PIX] Query EJB: Rollback Failed");
				rberror.setThrown(e);
				logger.log(rberror);
			}
			LogRecord error=new LogRecord(Level.SEVERE,"[PIX] Query EJB: Query Failed (Rollback)");
			error.setThrown(t);
			logger.log(error);
			ApplicationException eb = new ApplicationException(t);
			// Copies the cause's stack trace so the wrapper points at where the query failed.
			eb.setStackTrace(t.getStackTrace());
			throw eb;
		}
	}
}
