/*
 * Bridges an HL7 v2 PIX query (QPD) to a PIX Manager over HL7 v3 and returns a v2 response. In
 * execute, the received message is first encoded to text, then QPD-3 and the QPD-4 desired domains
 * are optionally normalized in place. The result is mapped to a v3 identifiers query, sent via
 * PixV3Consumer, and the v3 reply is mapped back to v2. PID-3 identifier type codes are then
 * filled from device configuration, and the QPD fields are restored from the saved original text.
 * A TransactionTimer on the shared ArchiveLogMessage times each stage, and errors become a PIX
 * error response carrying an error code and domain position.
 */
package com.melvitro.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v3.clients.PixV3Consumer;
import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.mapping.v2v3.pix.GetIdentifiersQueryMapper;
import com.spirit.hl7v3.mapping.v3v2.pix.GetIdentifiersQueryResponseMapper;
import com.spirit.hl7v3.util.CommandUtils;
import com.spirit.hl7v3.ws.common.PRPAIN201309UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201310UV02;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.hl7.applications.pix.PIXQueryResult;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.GetQPD4DesiredDomains;
import com.melvitro.hl7.command.GetQPDPatientID;
import com.melvitro.hl7.command.GetURLS;
import com.melvitro.hl7.command.MakePixRSP;
import com.melvitro.hl7.command.NormalizeDomain;
import com.melvitro.hl7.command.SetQPD4DesiredDomains;
import com.melvitro.hl7.command.SetQPDPatientID;
import com.melvitro.hl7.command.base.WrongDomainException;
import com.melvitro.hl7.util.PatientID;

import java.util.Hashtable;
import java.util.List;

public class PixQuery extends BridgeApplication {

	private GetIdentifiersQueryMapper incomingMapper = null;
	private GetIdentifiersQueryResponseMapper outgoingMapper = null;

	/**
	 * Field initializers run after super(...) returns, so this reads device_config as the
	 * superclass constructor set it; the table maps a domain root to an identifier type code.
	 */
	private Hashtable<String, String> domainIdTypes = getDomainIdTypeList(device_config);

	public PixQuery(HL7Device deviceConfiguration) {
		super(deviceConfiguration);
		incomingMapper = new GetIdentifiersQueryMapper();
		outgoingMapper = new GetIdentifiersQueryResponseMapper();
		incomingMapper.setMapperConfiguration(mapperConfiguration);
		outgoingMapper.setMapperConfiguration(mapperConfiguration);
	}

	@Override
	public Message execute(Message in, HL7NetworkConnection conn,
			boolean normalizeIDs, List<Pair<String, String>> updatableFields,
			ArchiveLogMessage log_message) throws ApplicationException {
		String sending_facility = new GetMSHSendingFacilityForPrinting(in,
				log_message).execute();
		log_message.setSubject("QUERY from " + sending_facility);
		PipeParser pipeparser = new PipeParser();
		// Kept outside the try so the catch block can report which desired domain failed.
		int i = 0;
		// 0 means no domain error; 2 marks a failure normalizing the QPD-3 patient ID, 3 a failure
		// on a QPD-4 desired domain.
		int errorCode = 0;
		try {
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixQuery.processMessage start");
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixQuery.processMessage: normalize domains");
			// Encoded before normalization changes the message, so this text keeps the QPD exactly
			// as received and is reparsed at the end to copy it into the response.
			String incomingV2Message = pipeparser.encode(in);

			TransactionTimer tm = null;

			if (normalizeIDs) {
				tm = log_message
						.addOrCreateTransactionTimer("PixQueryBridge.HandleQPD3PatientID");
				PatientID patientId = new GetQPDPatientID(in, device_config,
						log_message).execute();
				try {
					patientId = new NormalizeDomain(patientId, in, log_message,
							device_config).execute();
				} catch (WrongDomainException e) {
					errorCode = 2;
					// Rethrown so the outer catch builds the error response with errorCode already
					// set.
					throw e;
				}
				new SetQPDPatientID(in, patientId, device_config,
						log_message).execute();

				tm = log_message
						.addOrCreateTransactionTimer("PixQueryBridge.HandleQPD4DesiredDomains");
				PatientID[] desiredDomains = new GetQPD4DesiredDomains(in,
						device_config, log_message).execute();
				// i is the field, not a local, so after a failure it still holds the failing
				// position; e.g. a failure on the third desired domain leaves i = 2 and errorCode
				// = 3.
				for (i = 0; i < desiredDomains.length; i++)
					try {
						desiredDomains[i] = new NormalizeDomain(
								desiredDomains[i], in, log_message,
								device_config).execute();
					} catch (WrongDomainException e) {
						errorCode = 3;
						throw e;
					}
				new SetQPD4DesiredDomains(in, desiredDomains, device_config,
						log_message).execute();
				tm.stopTimer();
			}

			tm = log_message
					.addOrCreateTransactionTimer("PixQueryBridge.ToStringAndLogIN ??");

			tm.stopTimer();

			long startTime = System.currentTimeMillis();

			PixV3Consumer consumer = new PixV3Consumer();
			setConsumerConnection(consumer, device_config, conn, log_message);
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixQuery.processMessage: sending message to:"
					+ consumer.getEndpoint().toExternalForm());

			// map v2 to v3
			tm = log_message
					.addOrCreateTransactionTimer("PixQueryBridge.map_v2v3");
			PRPAIN201309UV02 v3message = updatableFields == null ? (PRPAIN201309UV02) incomingMapper
					.map_v2v3(in)
					: (PRPAIN201309UV02) incomingMapper.map_v2v3(in,
							updatableFields);
			tm.stopTimer();

			tm = log_message
					.addOrCreateTransactionTimer("PixQueryBridge.inV3ToString ???");

			log_message
					.addInfo(CommandUtils.currentTime()
							+ ":[OK]PixQuery.processMessage: incoming V2 message converted in "
							+ (System.currentTimeMillis() - startTime) + " ms");

			tm.stopTimer();

			tm = log_message
					.addOrCreateTransactionTimer("PixQueryBridge.processMessage");
			// Not reset again before the back-mapping, so the later "outgoing" log reports time
			// for the call and the mapping together.
			startTime = System.currentTimeMillis();

			// send to service and get response
			PRPAIN201310UV02 v3response = consumer
					.getIdentifiersQuerySend(v3message);

			tm.stopTimer();

			tm = log_message
					.addOrCreateTransactionTimer("PixQueryBridge.V3RspToString ???");

			log_message
					.addInfo(CommandUtils.currentTime()
							+ ":[OK]PixQuery.processMessage: V3 Pix Manager call end in "
							+ (System.currentTimeMillis() - startTime) + " ms");

			tm.stopTimer();

			tm = log_message
					.addOrCreateTransactionTimer("PixQueryBridge.map_v3v2");

			// map v3 response to v2 response
			Message v2response = null;

			v2response = outgoingMapper.map_v3v2(v3response);

			tm.stopTimer();

			tm = log_message
					.addOrCreateTransactionTimer("PixQueryBridge.V2RspToString ??");

			log_message
					.addInfo(CommandUtils.currentTime()
							+ ":[OK]PixQuery.processMessage: outgoing V3 message converted in "
							+ (System.currentTimeMillis() - startTime) + " ms");

			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixQuery.processMessage: adapting V2 response");
			tm.stopTimer();
			// Skipped when the configuration gives no domain types, leaving CX.5 as the mapper
			// produced it.
			if (domainIdTypes != null && domainIdTypes.keySet().size() > 0) {

				log_message
						.addInfo(CommandUtils.currentTime()
								+ ":[OK]PDQuery.processMessage: Completing ID Types from Configuration");
				startTime = System.currentTimeMillis();

				// Every QUERY_RESPONSE group is visited; e.g. two groups with three PID-3
				// repetitions each give six lookups.
				Structure[] inboundPIDs = v2response.getAll("QUERY_RESPONSE");

				for (int k = 0; k < inboundPIDs.length; k++) {
					Segment pid = (Segment) ((Group) inboundPIDs[k]).get("PID");
					int IdsNumber = pid.getField(3).length;
					for (int m = 0; m < IdsNumber; m++) {
						// PID-3 assigning authority (CX.4), component 2
						String domainRoot = Terser.get(pid, 3, m, 4, 2);
						// Only repetitions whose assigning authority root appears in the table get
						// a type code; others keep their CX.5 unchanged.
						if (domainRoot != null
								&& domainIdTypes.get(domainRoot) != null)
							// PID-3 identifier type code (CX.5)
							Terser.set(pid, 3, m, 5, 1, domainIdTypes
									.get(domainRoot));
					}
				}
				log_message
						.addInfo(CommandUtils.currentTime()
								+ ":[OK]PixQuery.processMessage: Completing ID Types from Configuration Completed in "
								+ (System.currentTimeMillis() - startTime)
								+ "ms");

			}
			// The QPD values sent back are taken from this reparsed original, not from the
			// normalized in, so the sender sees its own query parameters.
			Message inboundMsg = pipeparser.parse(incomingV2Message);
			Segment inboundQPD = (Segment) inboundMsg.get("QPD");

			Terser terserOUT = new Terser(v2response);
			// put QPD-1 received
			terserOUT.set("/QPD-1", Terser.get(inboundQPD, 1, 0, 1, 1));
			// Get the QPD property in the OUT mesage
			Segment qpd = (Segment) v2response.get("QPD");
			// Copy the QPD.3
			int inQpd3length = inboundQPD.getField(3).length;
			// for the desired domains (QPD4)
			int inQpd4length = inboundQPD.getField(4).length;
			// Each QPD-3 repetition copies CX.1 and CX.4 components 1 to 3; other components of
			// the response QPD keep what the mapper wrote.
			for (int j = 0; j < inQpd3length; j++) {
				// QPD.3, subfield 1
				Terser.set(qpd, 3, j, 1, 1, Terser.get(inboundQPD, 3, j, 1, 1));
				// QPD.3, subfield 4.1 - namespace
				Terser.set(qpd, 3, j, 4, 1, Terser.get(inboundQPD, 3, j, 4, 1));
				// QPD.3, subfield 4.2 - ID
				Terser.set(qpd, 3, j, 4, 2, Terser.get(inboundQPD, 3, j, 4, 2));
				// QPD.3, subfield 4.3 - identifier type ID
				Terser.set(qpd, 3, j, 4, 3, Terser.get(inboundQPD, 3, j, 4, 3));
			}
			// Copy the QPD.4 - the Desired domains
			for (int j = 0; j < inQpd4length; j++) {
				// QPD.4, subfield 4.1 - namespace
				Terser.set(qpd, 4, j, 4, 1, Terser.get(inboundQPD, 4, j, 4, 1));
				// QPD.4, subfield 4.2 - ID
				Terser.set(qpd, 4, j, 4, 2, Terser.get(inboundQPD, 4, j, 4, 2));
				// QPD.4, subfield 4.3 - identifier type ID
				Terser.set(qpd, 4, j, 4, 3, Terser.get(inboundQPD, 4, j, 4, 3));
			}

			tm = log_message
					.addOrCreateTransactionTimer("PixQueryBridge.V2RspToString222 ??");

			tm.stopTimer();

			return v2response;
		} catch (Throwable e1) {
			log_message.addError(CommandUtils.currentTime()
					+ ":[ERROR]PixQuery.processMessage", e1);

			PIXQueryResult resp = new PIXQueryResult();
			log_message.addError("Error in Pix Query", e1);
			resp.setError(errorCode);
			// Position is reported 1-based, so i = 2 from the desired-domain loop is sent as 3;
			// failures before that loop report 1.
			resp.setDomainsNotRecognized(new Integer[] { i + 1 });
			resp.setErrorMessage(e1.getMessage());// TODO own custom messages needed

			// The response is built from the incoming message and the result object, not from the
			// v3 reply.
			Message rsp = new MakePixRSP(in, resp, device_config, log_message).execute();

			return rsp;
		}
	}

	@Override
	protected HL7NetworkConnection getConnection() throws ApplicationException {
		// No log message is available here, so GetURLS gets null for it.
		return (new GetURLS(device_config, null)).getPixManagerConnection();
	}

	@Override
	protected String getAction() {
		return "HL7 BRIDGE PIX QUERY";
	}
}
