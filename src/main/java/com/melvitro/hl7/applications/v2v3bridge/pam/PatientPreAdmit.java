/*
 * Turns an incoming HL7 v2 pre-admit message into a v3 PRPAIN412001UV02 message and returns a v2
 * acknowledgement. When normalizeIDs is set, the patient and encounter IDs are normalized first,
 * and the message is passed on only after that. The unchanged v2 message is then forwarded to
 * local port 2900, and the v3 step runs only if that call's MSA-1 is not AE or AR. The v3
 * consumer's reply is mapped back into a v2 ACK. Any Throwable along the way is turned into an
 * error ACK whose error location depends on the exception type.
 */
package com.melvitro.hl7.applications.v2v3bridge.pam;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v3.clients.PamV3Consumer;
import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.mapping.v2v3.pam.InpatientAdmissionScheduledMapper;
import com.spirit.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.spirit.hl7v3.util.CommandUtils;
import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRPAIN412001UV02;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.applications.v2v3bridge.BridgeApplication;
import com.melvitro.hl7.applications.v2v3bridge.Util;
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
 * Class PatientPreAdmit.<br/>
 * <br/>
 */
public class PatientPreAdmit extends BridgeApplication
{

	/**
	 * Built once in the constructor and reused for every message this instance handles.
	 */
	private InpatientAdmissionScheduledMapper outgoingMapper = null;

	/**
	 * Instantiates a new patient pre-admit application.
	 * 
	 * @throws ApplicationException
	 */
	public PatientPreAdmit(final HL7Device deviceConfiguration)
			throws ApplicationException
	{
		super(deviceConfiguration);

		// This runs after super(...) so that the inherited mapperConfiguration is available to
		// hand to the mapper.
		outgoingMapper = new InpatientAdmissionScheduledMapper();
		outgoingMapper.setMapperConfiguration(mapperConfiguration);
	}

	/**
	 * Process the received ADT A05 message by converting it to v3 message and
	 * sending it to Spirit Patient Encounter Consumer.
	 * 
	 * @param in
	 *            the incoming HL7 v2 message
	 * @param incomingConnection
	 *            the incoming connection object
	 * @param normalizeIDs
	 *            normalize patient IDs
	 * @param updatableFields 
	 *            technical IDs to replace
	 * @return the result of processing the incoming message
	 * @throws ApplicationException
	 *             if any unwanted error occurs
	 * @see com.melvitro.hl7.applications.v2v3bridge.BridgeApplication#execute()
	 */
	@Override
	public Message execute(final Message in,
			final HL7NetworkConnection incomingConnection,
			final boolean normalizeIDs,
			final List<Pair<String, String>> updatableFields, final ArchiveLogMessage log_message) throws ApplicationException
	{
		Message v2response;
		MCCIIN000002UV01 v3response;
		PRPAIN412001UV02 v3message;
		long startTime;

		String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
		log_message.setSubject("ENCOUNTER from " + sending_facility);
		
		try
		{
			// Normalization runs before forwarding and mapping, so any change the Set commands
			// make to `in` is seen by both later steps.
			if (normalizeIDs)
			{
				// fetch the IDs for patient and normalise
				PatientID[] patientIds = new GetPIDPatientIDs(in, device_config, log_message).execute();
				// Each ID is replaced in place by its normalized form. A WrongDomainException
				// thrown here aborts the whole message and becomes a PID-3-4 error ACK.
				for (int i = 0; i < patientIds.length; i++)
				{
					patientIds[i] = new NormalizeDomain(patientIds[i], in, log_message, device_config).execute();
				}
				new SetPatientIDsOrDomains(in, patientIds, device_config, log_message).execute();

				// fetch the IDs for encounter and normalise
				PatientID[] encounterIds = new GetPV1IDs(in, device_config, log_message).execute();
				for (int i = 0; i < encounterIds.length; i++)
				{
					encounterIds[i] = new NormalizeDomain(encounterIds[i], in, log_message, device_config).execute();
				}
				new SetPV1IDsOrDomains(in, encounterIds, device_config, log_message).execute();
			}

			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientPreAdmit.processMessage start");

			startTime = System.currentTimeMillis();
			// The endpoint is configured before anything is sent. It is logged right away, so a
			// bad URL shows in the log even if a later step fails.
			final PamV3Consumer consumer = new PamV3Consumer();
			setConsumerConnection(consumer, device_config, incomingConnection, log_message);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientPreAdmit.processMessage: URL Configured to:" + consumer.getEndpoint().toExternalForm());

			// forward to PIX
			v2response = Util.sendAndReceiveV2Message(in, "localhost", 2900);
			// startTime was taken before the consumer was set up, so the logged duration covers
			// both the consumer setup and the forward.
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientPreAdmit.processMessage: Forward to PIX ends in " + (System.currentTimeMillis() - startTime) + " ms");
			
			// Ensure PIX success prior to forwarding to PAM
			String msa1 = Terser.get((Segment)v2response.get("MSA"), 1,0,1,1);
			// Only AE and AR stop processing. Any other MSA-1 value, including an empty one, lets
			// the v3 send go ahead. The Exception thrown here falls into the generic UNK 0 0 error
			// branch, and the v3 consumer is never called.
			if ("AE".equals(msa1) || "AR".equals(msa1))
				throw new Exception("An error occured when forwarding the encounter message to the PIX Manager");

			startTime = System.currentTimeMillis();
			// A null updatableFields selects the one-argument map_v2v3. Otherwise the pairs are
			// passed along. A result of the wrong type fails the cast and ends in the catch block.
			v3message = (updatableFields == null) ? (PRPAIN412001UV02) (Object) outgoingMapper.map_v2v3(in) : (PRPAIN412001UV02) (Object) outgoingMapper.map_v2v3(in, updatableFields);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientPreAdmit.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");

			startTime = System.currentTimeMillis();
			v3response = consumer.inpatientAdmissionScheduledSend(v3message);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientPreAdmit.processMessage: V3 Patient Encounter Consumer call ends in " + (System.currentTimeMillis() - startTime) + " ms");

			startTime = System.currentTimeMillis();
			// The ACK is built with the incoming message's version, so the reply uses the same v2
			// version as the request.
			v2response = AcknowledgementMapper.map_v3v2(v3response, in.getVersion());
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientPreAdmit.processMessage: outgoing V3 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientPreAdmit.processMessage: adapting V2 response");
		} catch (final Throwable e1)
		{
			// Every failure, including the Errors that catch(Throwable) also takes, is logged and
			// answered with an error ACK instead of being rethrown.
			e1.printStackTrace();
			log_message.addError(CommandUtils.currentTime() + ":[ERROR]PatientPreAdmit.processMessage", e1);
			Message ack;
			// WrongDomainException points the error at PID-3-4, NoPatientClassFoundException
			// points it at PV1-2-1, and anything else is reported at UNK 0 0.
			if (e1 instanceof WrongDomainException)
			{
				ack = new MakeACKError(in, device_config, e1, "PID", "3", "4", log_message).execute();
			} else if (e1 instanceof NoPatientClassFoundException)
			{
				ack = new MakeACKError(in, device_config, e1, "PV1", "2", "1", log_message).execute();
			} else
			{
				// TODO add "unsupported version/message type/trigger event"
				// here
				ack = new MakeACKError(in, device_config, e1, "UNK", "0", "0", log_message).execute();
			}
			return ack;
		}
		// This holds the ACK mapped from the v3 reply. The response from the port 2900 forward was
		// overwritten above and is used only for the MSA-1 check.
		return v2response;
	}

	/**
	 * Gets the connection data for the patient encounter consumer.
	 * 
	 * @return the connection
	 * @throws ApplicationException
	 *             application exception
	 * @see com.melvitro.hl7.applications.v2v3bridge.BridgeApplication#getConnection()
	 */
	@Override
	protected HL7NetworkConnection getConnection() throws ApplicationException
	{
		// The patient encounter consumer connection is looked up from the device configuration,
		// with null passed as the second GetURLS argument.
		return new GetURLS(device_config, null).getPeConsumerConnection();
	}

	/**
	 * @return the supplier's action
	 * @see com.melvitro.hl7.applications.v2v3bridge.BridgeApplication#getAction()
	 */
	@Override
	protected String getAction()
	{
		// The same fixed action string is returned for every message, whatever its content.
		return "HL7 BRIDGE ENCOUNTER";
	}

}
