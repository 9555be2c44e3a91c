/*
 * Bridges an HL7 v2 patient delete to a v3 PIX Manager record-nullified web service call and
 * returns the v3 acknowledgement converted back into a v2 message. The execute method logs the
 * sender, optionally normalizes the PID patient IDs, maps the v2 message to a v3 request, sends it
 * through a PixV3Consumer and maps the response back. Any failure inside that path becomes a v2
 * error ACK instead of an exception. The mapper is created once in the constructor and reused by
 * every execute call.
 */
package com.melvitro.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v3.clients.PixV3Consumer;
import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.mapping.v2v3.pix.RecordNullifiedMapper;
import com.spirit.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.spirit.hl7v3.util.CommandUtils;
import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRPAIN201303UV02;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.GetPIDPatientIDs;
import com.melvitro.hl7.command.GetURLS;
import com.melvitro.hl7.command.MakeACKError;
import com.melvitro.hl7.command.NormalizeDomain;
import com.melvitro.hl7.command.SetPatientIDsOrDomains;
import com.melvitro.hl7.command.base.WrongDomainException;
import com.melvitro.hl7.util.PatientID;

import java.util.List;

public class PixPatientDeleteT extends BridgeApplication
{
	//
	// RECORD NULLIFIED MAPPER
	//
	private RecordNullifiedMapper   incomingMapper = null;
	
	/**
	 * Constructor
	 * @param deviceConfiguration device configuration
	 */
	public PixPatientDeleteT (HL7Device deviceConfiguration) throws ApplicationException
	{
		super(deviceConfiguration);
		
		// The mapper takes the inherited mapperConfiguration as it stands when the constructor
		// runs.
		this.incomingMapper = new RecordNullifiedMapper();
		this.incomingMapper.setMapperConfiguration(this.mapperConfiguration);
	}
	
	/**
	 * @see com.melvitro.hl7.applications.v2v3bridge.BridgeApplication#execute(ca.uhn.hl7v2.model.Message,
	 *      com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection, boolean, java.util.List, ArchiveLogMessage)
	 */
	@Override
	public Message execute (Message in, HL7NetworkConnection conn, boolean normalizeIDs, 
			List<Pair<String,String>> updatableFields, ArchiveLogMessage log_message) throws ApplicationException
	{
		// This lookup sits outside the try block, so a failure here propagates to the caller
		// rather than producing an error ACK.
		String          sending_facility = ((String)new GetMSHSendingFacilityForPrinting(in, log_message).execute());
		log_message.setSubject("DELETE from " + sending_facility);

		try {
			//
			// perform patient ID normalization, if required
			// and set ID obtained from user function back into message
			//
			if (normalizeIDs) {
				// IDs are normalized in place and written back into the message before mapping, so
				// the v3 request carries the normalized domains.
				PatientID[] patientIds = (PatientID[])new GetPIDPatientIDs(in, this.device_config, log_message).execute();
				for (int i=0; i<patientIds.length; i++) {
					patientIds[i] = (PatientID)new NormalizeDomain(patientIds[i], in, log_message, this.device_config).execute();
				}
				new SetPatientIDsOrDomains(in, patientIds, this.device_config, log_message).execute();
			}
			
			//
			// set up v3 consumer
			//
			PixV3Consumer   consumer = new PixV3Consumer();
			// The connection must be set before getEndpoint is read on the next line.
			setConsumerConnection(consumer, this.device_config, conn, log_message);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientDeleteT.processMessage: sending message to:" + consumer.getEndpoint().toExternalForm());

			//
			// invoke pix call to convert incoming V2 message into v3 message
			//
		    log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientDeleteT.processMessage start");
			// startTime is reset before each phase, so every logged figure is that phase's elapsed
			// milliseconds only.
			long            startTime = System.currentTimeMillis();
			    
			// A null updatableFields selects the plain mapping; otherwise the field list is passed
			// to the mapper's two-argument overload.
			PRPAIN201303UV02  v3message = (updatableFields == null)
			  ? (PRPAIN201303UV02)(Object)this.incomingMapper.map_v2v3(in)
			  : (PRPAIN201303UV02)(Object)this.incomingMapper.map_v2v3(in, updatableFields);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientDeleteT.processMessage: incoming V2 message converted in " + (System.currentTimeMillis()-startTime) + " ms");		

				
			//
			// invoke Pix Manager Web Service
			//
			startTime = System.currentTimeMillis();
			MCCIIN000002UV01  v3response = consumer.recordNullifiedSend(v3message);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientDeleteT.processMessage: V3 Pix Manager call end in " + (System.currentTimeMillis()-startTime) + " ms");			
           
			//
			// map result back to V2 message to return to dispatcher
			//
			startTime = System.currentTimeMillis();
			// The incoming message's version is passed so the returned ACK matches the sender's v2
			// version.
			Message   v2response = (Message)AcknowledgementMapper.map_v3v2(v3response, in.getVersion());
		    log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientDeleteT.processMessage: outgoing V3 message converted in " + (System.currentTimeMillis()-startTime) + " ms");
		    log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixPatientDeleteT.processMessage: adapting V2 response");

            return v2response;
		}
		catch (Throwable e1) {
            e1.printStackTrace();
            log_message.addError(CommandUtils.currentTime() + ":[ERROR]PixPatientDeleteT.processMessage", e1);

            Message ack=null;
            if (e1 instanceof WrongDomainException)
            {
            	
            	// A WrongDomainException is reported against segment PID with positions 3 and 4,
            	// tying the error to the patient ID's domain; every other error uses UNK with
            	// positions 0 and 0.
            	ack =  (new MakeACKError(in, this.device_config, e1, "PID", "3", "4", log_message)).execute();
            }
            else
            {
            	ack = (new MakeACKError(in, this.device_config, e1, "UNK", "0", "0", log_message)).execute();
            }
            return ack;
		}
	}
	
	/**
	 * @see com.melvitro.hl7.applications.v2v3bridge.BridgeApplication#getConnection()
	 */
	@Override
	protected HL7NetworkConnection getConnection () throws ApplicationException
	{
		// GetURLS is given a null log message here, since no message is being processed when the
		// connection is looked up.
		GetURLS   getURLS = new GetURLS(this.device_config, null);
		return (getURLS.getPixManagerConnection());
	}
	
	/**
	 * @see com.melvitro.hl7.applications.v2v3bridge.BridgeApplication#getAction()
	 */
	@Override
	protected String getAction ()
	{
		// Fixed label identifying this bridge action.
		return ("HL7 BRIDGE DELETE");
	}
}
