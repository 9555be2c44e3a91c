/*
 * Bridges an incoming HL7 v2 patient update to a PIX Manager over HL7 v3, then returns the v3
 * acknowledgement mapped back to v2. In execute, patient IDs are optionally normalized in place,
 * the message is mapped to a record-revised v3 request, sent through a PixV3Consumer, and the
 * reply is turned into a v2 ACK. Any failure along that path becomes an error ACK instead of an
 * exception. The connection and action label come from the overridden getConnection and getAction.
 */
package com.melvitro.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v3.clients.PixV3Consumer;
import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.mapping.v2v3.pix.RecordRevisedMapper;
import com.spirit.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.spirit.hl7v3.util.CommandUtils;
import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRPAIN201302UV02;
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

public class PixPatientUpdateT extends BridgeApplication {

	/**
	 * Maps v2 messages to the v3 record-revised request; it uses the mapperConfiguration inherited
	 * from BridgeApplication.
	 */
	private RecordRevisedMapper incomingMapper = null;

	public PixPatientUpdateT(HL7Device deviceConfiguration)
			throws ApplicationException {
		super(deviceConfiguration);
		incomingMapper = new RecordRevisedMapper();
		// mapperConfiguration is read here, after super(...) has returned, so it holds whatever
		// the superclass constructor left in it.
		incomingMapper.setMapperConfiguration(mapperConfiguration);
	}

	@Override
	public Message execute(Message in, HL7NetworkConnection conn,
			boolean normalizeIDs, List<Pair<String, String>> updatableFields,
			ArchiveLogMessage log_message) throws ApplicationException {
		String sending_facility = new GetMSHSendingFacilityForPrinting(in,
				log_message).execute();
		log_message.setSubject("FEED from " + sending_facility);

		try {
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixPatientUpdateT.processMessage start");
			// Normalization rewrites the PID identifiers in the message object itself, before
			// mapping, so the v3 request carries the normalized domains. Each PatientID is read,
			// normalized and then written back as a whole array.
			if (normalizeIDs) {
				PatientID[] patientIds = new GetPIDPatientIDs(in,
						device_config, log_message).execute();
				for(int i = 0; i < patientIds.length; i++)
					patientIds[i] = new NormalizeDomain(patientIds[i], in,
						log_message, device_config).execute();
				new SetPatientIDsOrDomains(in, patientIds, device_config,
						log_message).execute();
			}

			// Each timing log below reports elapsed time from the most recent reset of startTime.
			long startTime = System.currentTimeMillis();

			PixV3Consumer consumer = new PixV3Consumer();
			setConsumerConnection(consumer, device_config, conn, log_message);
 
			log_message
					.addInfo(CommandUtils.currentTime()
							+ ":[OK]PixPatientUpdateT.processMessage: sending message to:"
							+ consumer.getEndpoint().toExternalForm());

			// map v2 to v3
			PRPAIN201302UV02 v3message = (updatableFields == null) ? (PRPAIN201302UV02) incomingMapper
					.map_v2v3(in)
					: (PRPAIN201302UV02) incomingMapper
							.map_v2v3(in, updatableFields);

			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixPatientUpdateT.processMessage: incoming V2 message converted in "
					+ (System.currentTimeMillis() - startTime) + " ms");

			startTime = System.currentTimeMillis();

			// send to service and get response
			MCCIIN000002UV01 v3response = consumer.recordRevisedSend(v3message);
 
			log_message
					.addInfo(CommandUtils.currentTime()
							+ ":[OK]PixPatientUpdateT.processMessage: V3 Pix Manager call end in "
							+ (System.currentTimeMillis() - startTime) + " ms");

			startTime = System.currentTimeMillis();

			// map v3 response to v2 response
			Message v2response = AcknowledgementMapper.map_v3v2(v3response, in
					.getVersion());

			log_message
					.addInfo(CommandUtils.currentTime()
							+ ":[OK]PixPatientUpdateT.processMessage: outgoing V3 message converted in "
							+ (System.currentTimeMillis() - startTime) + " ms");

			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixPatientUpdateT.processMessage: adapting V2 response");
			return v2response;
		} catch (Throwable e1) {
			e1.printStackTrace();
			log_message.addError(CommandUtils.currentTime()
					+ ":[ERROR]PixPatientUpdateT.processMessage", e1);
			Message ack ;
			// Domain errors get the PID/3/4 location for the error ACK; any other failure gets
			// UNK/0/0.
			if (e1 instanceof WrongDomainException)
				ack = new MakeACKError(in, device_config, e1, "PID", "3", "4", log_message).execute();
			else
				ack = new MakeACKError(in, device_config, e1, "UNK", "0", "0", log_message).execute();
			return ack;
		}
	}

	@Override
	protected HL7NetworkConnection getConnection() throws ApplicationException {
		// No log message is available here, so GetURLS gets null for it.
		return (new GetURLS(device_config, null)).getPixManagerConnection();
	}

	@Override
	protected String getAction() {
		return "HL7 BRIDGE UPDATE";
	}
}
