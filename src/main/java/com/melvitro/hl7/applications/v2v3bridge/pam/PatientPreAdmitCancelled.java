package com.melvitro.hl7.applications.v2v3bridge.pam;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v3.clients.PamV3Consumer;
import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.mapping.v2v3.pam.ScheduledInpatientAdmissionCancelledMapper;
import com.spirit.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.spirit.hl7v3.util.CommandUtils;
import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRSCIN020101UV01;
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
 * Class PatientPreAdmitCancelled.<br/>
 * <br/>
 * This class converts the incoming pre-admit cancellation message to a
 * PRSCIN020101UV01 message and sends it to the Patient Encounter Consumer.
 */
public class PatientPreAdmitCancelled extends BridgeApplication
{

	private ScheduledInpatientAdmissionCancelledMapper outgoingMapper = null;

	/**
	 * Instantiates a new patient pre-admit cancellation application.
	 * 
	 * @throws ApplicationException
	 *             is thrown if any unexpected error occurs
	 */
	public PatientPreAdmitCancelled(final HL7Device deviceConfiguration)
			throws ApplicationException
	{
		super(deviceConfiguration);

		outgoingMapper = new ScheduledInpatientAdmissionCancelledMapper();
		outgoingMapper.setMapperConfiguration(mapperConfiguration);
	}

	/**
	 * Process the received pre-admit cancellation message by converting it to
	 * v3 message and sending it to Spirit Patient Encounter Consumer.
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
		PRSCIN020101UV01 v3message;
		long startTime;

		String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
		log_message.setSubject("ENCOUNTER from " + sending_facility);
		
		try
		{
			if (normalizeIDs)
			{
				// fetch the IDs for patient and normalise
				PatientID[] patientIds = new GetPIDPatientIDs(in, device_config, log_message).execute();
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

			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientPreAdmitCancelled.processMessage start");

			startTime = System.currentTimeMillis();
			final PamV3Consumer consumer = new PamV3Consumer();
			setConsumerConnection(consumer, device_config, incomingConnection, log_message);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientPreAdmitCancelled.processMessage: URL Configured to:" + consumer.getEndpoint().toExternalForm());

			v3message = (updatableFields == null) ? (PRSCIN020101UV01) (Object) outgoingMapper.map_v2v3(in) : (PRSCIN020101UV01) (Object) outgoingMapper.map_v2v3(in, updatableFields);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientPreAdmitCancelled.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");

			startTime = System.currentTimeMillis();
			v3response = consumer.scheduledInpatientAdmissionCanceledSend(v3message);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientPreAdmitCancelled.processMessage: V3 Patient Encounter Consumer call ends in " + (System.currentTimeMillis() - startTime) + " ms");

			startTime = System.currentTimeMillis();
			v2response = AcknowledgementMapper.map_v3v2(v3response, in.getVersion());
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientPreAdmitCancelled.processMessage: outgoing V3 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientPreAdmitCancelled.processMessage: adapting V2 response");
		} catch (final Throwable e1)
		{
			e1.printStackTrace();
			log_message.addError(CommandUtils.currentTime() + ":[ERROR]PatientPreAdmitCancelled.processMessage", e1);
			Message ack;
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
		return v2response;
	}

	/**
	 * Gets the connection data for the patient encounter consumer.
	 * 
	 * @return the connection
	 * @throws ApplicationException
	 * @see com.melvitro.hl7.applications.v2v3bridge.BridgeApplication#getConnection()
	 */
	@Override
	protected HL7NetworkConnection getConnection() throws ApplicationException
	{
		return new GetURLS(device_config, null).getPeConsumerConnection();
	}

	/**
	 * @return the supplier's action
	 * @see com.melvitro.hl7.applications.v2v3bridge.BridgeApplication#getAction()
	 */
	@Override
	protected String getAction()
	{
		return "HL7 BRIDGE ENCOUNTER";
	}

}
