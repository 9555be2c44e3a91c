package com.melvitro.hl7.applications.v2v3bridge.pam;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v3.clients.PamV3Consumer;
import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.mapping.v2v3.pam.PatientLocationChangedCancelledMapper;
import com.spirit.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.spirit.hl7v3.util.CommandUtils;
import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRPAIN302012UV02;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.applications.v2v3bridge.BridgeApplication;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.GetPIDPatientIDs;
import com.melvitro.hl7.command.GetPV1IDs;
import com.melvitro.hl7.command.GetURLS;
import com.melvitro.hl7.command.MakeACKError;
import com.melvitro.hl7.command.NormalizeDomain;
import com.melvitro.hl7.command.SetPV1IDsOrDomains;
import com.melvitro.hl7.command.SetPatientIDsOrDomains;
import com.melvitro.hl7.command.base.NoPatientClassFoundException;
import com.melvitro.hl7.command.base.WrongDomainException;
import com.melvitro.hl7.util.PatientID;

import java.util.List;

/**
 * Class handling the cancelled transfer of Patient Encounter from HL7 v2 to HL7 v3.
 * This class transforms the patient encounter (PV1 segments in v2) message to 
 * HL7 version 3. The message is sent to an HL7v3 patient encounter Consumer.
 */
public class PatientTransferCancelled extends BridgeApplication {

	/** Mapper between HL7 v2 Patient Encounter message and HL7 v3 Patient Encounter message */
	private PatientLocationChangedCancelledMapper outgoingMapper = null;

	/**
	 * Instantiates a new PatientTransferCancelled.
	 * 
	 * @param deviceConfiguration the HL7 Device information
	 * 
	 * @throws ApplicationException base class for all HAPI exceptions 
	 */
	public PatientTransferCancelled(HL7Device deviceConfiguration) throws ApplicationException {
		super(deviceConfiguration);
		outgoingMapper = new PatientLocationChangedCancelledMapper();
		outgoingMapper.setMapperConfiguration(mapperConfiguration);
	}

	
	/**
	 * Executes the cancel transfer: domains are normalized if normalizeIDs is set to true. 
	 * Then, the V2 patient encounter message is mapped to a v3 Patient encounter cancellation message. 
	 * If the updatableFields list is not null, then additional fields have to be re-mapped.
	 * The v3 Patient encounter message is sent to the HL7 v3 output endpoint and the 
	 * corresponding v3 acknowledgment message is retrieved.
	 * This v3 message is then mapped into a HL7v2 ack message. This v2 ack message is the return value.
	 * 
	 *  @param in the v2 message - Patient Encounter
	 *  @param conn the HL7 network connection information
	 *  @param normalizeIDs boolean indicating that we need to transform domains
	 *  @param updatableFields fields to be updated
	 *  @param log_message logging message
	 */
	@Override
	public Message execute(
	   Message in, 
	   HL7NetworkConnection conn, 
	   boolean normalizeIDs, 
       List<Pair<String, String>> updatableFields, 
	   ArchiveLogMessage log_message) 
	   throws ApplicationException
	{
		String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
		
		log_message.setSubject("ENCOUNTER from "+sending_facility);

		Message ack = null;
        try {
            //---------------------------------------------------------- 
            // If the local domains have to be normalized, this is done
            // on both the Patient Identifiers and on the Encounter 
            // Identifiers.
            //---------------------------------------------------------- 
            if (normalizeIDs)
            {
            	// Gets the Patient Identifiers
            	PatientID[] pids = new GetPIDPatientIDs(in, device_config, log_message).execute();
            	// Normalizes their domains.
            	for (int i=0; i<pids.length; i++)
            	{
            		PatientID tmp = new NormalizeDomain(pids[i], in, log_message, device_config).execute();
            		pids[i] = tmp;
            	}
            	// Sets them back into the message.
            	new SetPatientIDsOrDomains(in, pids, device_config, log_message).execute();
           	
            	// Gets the Encounter Identifiers
            	PatientID[] pv1ids = new GetPV1IDs(in, device_config, log_message).execute();
            	// Normalizes their domains.
            	for (int i=0; i<pv1ids.length; i++)
            	{
            		PatientID tmp = new NormalizeDomain(pv1ids[i], in, log_message, device_config).execute();
            		pv1ids[i] = tmp;
            	}
            	// Sets them back into the message.
            	new SetPV1IDsOrDomains(in, pv1ids, device_config, log_message).execute();
            }
			
			//---------------------------------------------------------- 
			// The V2 message is mapped to a HL7 v3 Patient Encounter 
			// Cancelled message (PRPA_IN302012UV02)
			//---------------------------------------------------------- 
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientTransferCancelled.processMessage start");
			long startTime = System.currentTimeMillis();
			PamV3Consumer consumer = new PamV3Consumer();
			setConsumerConnection(consumer, device_config, conn, log_message);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientTransferCancelled.processMessage: URL Configured to:" +
					consumer.getEndpoint().toExternalForm());
			PRPAIN302012UV02 v3message = null;
			if(updatableFields==null)
				v3message = outgoingMapper.map_v2v3(in);
			else
				v3message = outgoingMapper.map_v2v3(in, updatableFields);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientTransferCancelled.processMessage: incoming V2 message converted in " +
					(System.currentTimeMillis()-startTime) + " ms");
			
			//---------------------------------------------------------- 
			// The HL7 v3 message is sent to the HL7 v3 output endpoint
			// and the corresponding v3 acknowledgment message (MCCI_IN000002UV01) is retrieved
			//---------------------------------------------------------- 
			startTime = System.currentTimeMillis();
			MCCIIN000002UV01 v3response = 
				consumer.patientLocationChangeCancelledSend(v3message);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientTransferCancelled.processMessage: V3 Patient Encounter Consumer call ends in " +
					(System.currentTimeMillis()-startTime) + " ms");
			
			//---------------------------------------------------------- 
			// The v3 Ack is mapped into a v2 ACK Message
			//---------------------------------------------------------- 
			startTime = System.currentTimeMillis();
			ack = AcknowledgementMapper.map_v3v2(v3response, in.getVersion());
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientTransferCancelled.processMessage: outgoing V3 message converted in " +
					(System.currentTimeMillis()-startTime) + " ms");
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientTransferCancelled.processMessage: adapting V2 response");
			return  ack;
		}
		catch (Throwable e1) {
			e1.printStackTrace();
			log_message.addError(CommandUtils.currentTime() + ":[ERROR]PatientTransferCancelled.processMessage", e1);

			if (e1 instanceof WrongDomainException)
				ack = new MakeACKError(in, device_config, e1, "PID", "3", "4", log_message).execute();
			else if (e1 instanceof NoPatientClassFoundException)
				ack = new MakeACKError(in, device_config, e1, "PV1", "2", "1", log_message).execute();
			else 
				ack = new MakeACKError(in, device_config, e1, "UNK", "0", "0", log_message).execute();
			return ack;
		}
	}

	/**
	 * @see BridgeApplication
	 */
	@Override
	protected HL7NetworkConnection getConnection() throws ApplicationException {
		return new GetURLS(device_config, null).getPeConsumerConnection();
	}

	/**
	 * @see BridgeApplication
	 */
	@Override
	protected String getAction() {
		return "HL7 BRIDGE ENCOUNTER";
	}

}
