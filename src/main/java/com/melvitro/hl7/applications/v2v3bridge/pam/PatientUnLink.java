package com.melvitro.hl7.applications.v2v3bridge.pam;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.util.CommandUtils;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.applications.v2v3bridge.BridgeApplication;
import com.melvitro.hl7.applications.v2v3bridge.Util;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.MakeACKError;
import com.melvitro.hl7.command.base.WrongDomainException;

import java.util.List;

/**
 * Class performing an unlink on Patient Identifiers.
 * This is a complex operation where the system sends two patient update
 * notification messages (ADT A31) to the PIX Consumer, both built from
 * the received message.
 */
public class PatientUnLink extends BridgeApplication {
	
	/**
	 * Instantiates a new PatientUnLink.
	 * 
	 * @param deviceConfiguration the HL7 Device information
	 * 
	 * @throws ApplicationException base class for all HAPI exceptions 
	 */
	public PatientUnLink(HL7Device deviceConfiguration) throws ApplicationException {
		super(deviceConfiguration);
	}
	
	/**
	 * Executes the unlink operation.
	 * 
	 *  @param in the v2 message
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
		
		log_message.setSubject("FEED from "+sending_facility);

		// ack is only assigned on the error path; on success the second PIX Consumer response is
		// returned instead.
		Message ack = null;
        try 
        {
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PatientUnLink.processMessage start");
			long startTime = System.currentTimeMillis();

			// create the first patient update notification message
			Message adtMessage = PatientLink.createADT_A31Message(in, 0);
			log_message
					.addInfo(CommandUtils.currentTime()
							+ ":[OK]PatientUnLink.processMessage: incoming V2 message converted in "
							+ (System.currentTimeMillis() - startTime) + " ms");
			log_message
					.addInfo(CommandUtils.currentTime()
							+ ":[OK]PatientUnLink.processMessage: Patient Update notification Message created:\n"
							+ adtMessage);
			// Both notification messages go to the same fixed local endpoint, localhost port 2902.
			startTime = System.currentTimeMillis();
			// send the first patient update notification message to the PIX Consumer
			Message v2response = Util.sendAndReceiveV2Message(adtMessage, "localhost", 2902);
			log_message
					.addInfo(CommandUtils.currentTime()
							+ ":[OK]PatientUnLink.processMessage: PIX Consumer call ends in "
							+ (System.currentTimeMillis() - startTime) + " ms");

			// did an error occur at the remote end?
			String msa1 = Terser.get((Segment) v2response.get("MSA"), 1, 0, 1, 1);
			// Only AE or AR in MSA-1 stops the operation before the second message is sent. Any
			// other value lets it continue. If the second step fails later, the first message has
			// already been sent and is not undone.
			if ("AE".equals(msa1) || "AR".equals(msa1)) {
				// This exception is caught below and answered with a UNK 0 0 error ACK.
				throw new Exception(
						"An error occured when forwarding the message to the PIX Consumer");
			}

			// The second message is built from the same input message, with index 1 instead of 0.
			startTime = System.currentTimeMillis();
			// create the 2nd patient update notification message
			adtMessage =  PatientLink.createADT_A31Message(in, 1);
			log_message
					.addInfo(CommandUtils.currentTime()
							+ ":[OK]PatientUnLink.processMessage: incoming V2 message converted in "
							+ (System.currentTimeMillis() - startTime) + " ms");
			log_message
					.addInfo(CommandUtils.currentTime()
							+ ":[OK]PatientUnLink.processMessage: 2nd Patient Update notification Message created:\n"
							+ adtMessage);
			startTime = System.currentTimeMillis();
			// send the 2nd patient update notification message to the PIX Consumer
			v2response = Util.sendAndReceiveV2Message(adtMessage, "localhost", 2902);
			// The first response is only checked for AE or AR. The second response is handed back
			// unchecked as the reply.
			log_message
					.addInfo(CommandUtils.currentTime()
							+ ":[OK]PatientUnLink.processMessage: PIX Consumer call ends in "
							+ (System.currentTimeMillis() - startTime) + " ms");
			// return ack returned from 2nd op.
			return v2response;
		}
		catch (Throwable e1) {
			log_message.addError(CommandUtils.currentTime() + ":[ERROR]PatientUnLink.processMessage", e1);

			// Only WrongDomainException gets a specific error location, PID 3 4. Every other
			// failure, including the AE or AR case above, is reported as UNK 0 0.
			if (e1 instanceof WrongDomainException)
				ack = new MakeACKError(in, device_config, e1, "PID", "3", "4", log_message).execute();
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
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.melvitro.hl7.applications.v2v3bridge.BridgeApplication#getAction()
	 */
	@Override
	protected String getAction() {
		return "HL7 BRIDGE ENCOUNTER";
	}


}
