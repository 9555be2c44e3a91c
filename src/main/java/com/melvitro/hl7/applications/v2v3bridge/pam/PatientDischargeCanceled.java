/*
 * Converts an incoming HL7 v2 cancel-discharge message for an inpatient into an HL7 v3
 * PRPA_IN402007UV02 message, sends it to a v3 encounter service and returns the reply as a v2
 * acknowledgement. The constructor builds one mapper and gives it the inherited mapper
 * configuration. execute may first normalize the patient and encounter identifier domains in place
 * in the incoming message. It then maps the message, calls a consumer whose connection comes from
 * the device configuration and the passed connection, and maps the reply back. Any failure becomes
 * an error ACK. getConnection and getAction override inherited hooks that supply the endpoint and
 * an action label.
 */
package com.melvitro.hl7.applications.v2v3bridge.pam;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v3.clients.PamV3Consumer;
import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.mapping.v2v3.pam.InpatientEncounterDischargeCancelledMapper;
import com.spirit.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.spirit.hl7v3.util.CommandUtils;
import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRPAIN402007UV02;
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
 * This class cancels the discharge of an INPATIENT
 *
 */
public class PatientDischargeCanceled extends BridgeApplication {

	/**
	 * Created once per instance in the constructor and reused by every execute call.
	 */
	private InpatientEncounterDischargeCancelledMapper inpatientMapper = null;

	/**
	 * Constructor
	 */
	public PatientDischargeCanceled(final HL7Device deviceConfiguration) throws ApplicationException {
		super(deviceConfiguration);
		this.inpatientMapper = new InpatientEncounterDischargeCancelledMapper();
		// Reads the inherited mapperConfiguration field, so it can only run after super(...) has
		// completed.
		this.inpatientMapper.setMapperConfiguration(this.mapperConfiguration);
	}

	@Override
	public Message execute(final Message in, HL7NetworkConnection conn, final boolean normalizeIDs, final List<Pair<String, String>> updatable_fields, final ArchiveLogMessage log_message)
			throws ApplicationException {

		final String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();

		log_message.setSubject("ENCOUNTER from " + sending_facility);

		// The try covers normalization, mapping, the remote call and response mapping, so a
		// failure at any of these steps produces an error ACK instead of an exception.
		try {
			// patient identifier normalization
			if (normalizeIDs) {
				// patient ids
				PatientID[] patientIds = new GetPIDPatientIDs(in, this.device_config, log_message).execute();
				// Each ID is replaced in the array, and the array is written back into the message
				// before mapping, so the mapper sees the normalized domains.
				for (int i = 0; i < patientIds.length; i++) {
					patientIds[i] = new NormalizeDomain(patientIds[i], in, log_message, this.device_config).execute();
				}

				// write updated ids to message
				new SetPatientIDsOrDomains(in, patientIds, this.device_config, log_message).execute();

				// encounter ids
				PatientID[] encounterIds = new GetPV1IDs(in, this.device_config, log_message).execute();
				// Encounter IDs from PV1 are normalized the same way and written back before
				// mapping.
				for (int i = 0; i < encounterIds.length; i++) {
					encounterIds[i] = new NormalizeDomain(encounterIds[i], in, log_message, this.device_config).execute();
				}

				// write encounter ids to message
				new SetPV1IDsOrDomains(in, encounterIds, this.device_config, log_message).execute();
			}

			log_message.addInfo(CommandUtils.currentTime() + ":[OK]InpatientDischargeCanceled.processMessage start");
			long startTime = System.currentTimeMillis();

			final PamV3Consumer consumer = new PamV3Consumer();
			setConsumerConnection(consumer, this.device_config, conn, log_message);
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]InpatientDischargeCanceled.processMessage: URL Configured to:"
					+ consumer.getEndpoint().toExternalForm());

			MCCIIN000002UV01 v3response = null;

			PRPAIN402007UV02 v3message;

			// A null list selects the mapper's default mapping; otherwise the field pairs are
			// passed on to the mapper.
			if (updatable_fields == null) {
				// The cast through Object compiles whatever map_v2v3 declares as its return type.
				// If the result is not a PRPAIN402007UV02, a ClassCastException is raised here and
				// reported through the generic UNK error ACK.
				v3message = (PRPAIN402007UV02) (Object) this.inpatientMapper.map_v2v3(in);
			} else {
				v3message = (PRPAIN402007UV02) (Object) this.inpatientMapper.map_v2v3(in, updatable_fields);
			}
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]InpatientDischargeCanceled.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
			startTime = System.currentTimeMillis();
			// The converted-in time logged above covers both normalization and mapping, because
			// startTime is taken after normalization.
			v3response = consumer.inpatientDischargeCanceledSend(v3message);

			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]InpatientDischargeCanceled.processMessage: V3 Patient Encounter Consumer call end in " + (System.currentTimeMillis() - startTime) + " ms");
			// Convert response to a V2 ack to send back to the HIS
			startTime = System.currentTimeMillis();
			// Passing the incoming message's version makes the acknowledgement use the same v2
			// version as the sender.
			final Message v2response = AcknowledgementMapper.map_v3v2(v3response, in.getVersion());
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]InpatientDischargeCanceled.processMessage: outgoing V3 message converted in "
					+ (System.currentTimeMillis() - startTime) + " ms");

			log_message.addInfo(CommandUtils.currentTime() + ":[OK]InpatientDischargeCanceled.processMessage: adapting V2 response");
			return v2response;
		} catch (final Throwable e) {
			e.printStackTrace();
			log_message.addError(CommandUtils.currentTime() + ":[ERROR]InpatientDischargeCanceled.processMessage", e);

			Message ack;
			// The error ACK names the PID segment for domain errors, PV1 when no patient class is
			// found, and UNK with zeros for anything else.
			if (e instanceof WrongDomainException) {
				ack = new MakeACKError(in, this.device_config, e, "PID", "3", "4", log_message).execute();
			} else if (e instanceof NoPatientClassFoundException) {
				ack = new MakeACKError(in, this.device_config, e, "PV1", "2", "1", log_message).execute();
			} else {
				ack = new MakeACKError(in, this.device_config, e, "UNK", "0", "0", log_message).execute();
			}
			return ack;
		}
	}

	@Override
	protected HL7NetworkConnection getConnection() throws ApplicationException {
		// GetURLS gets null as its log message argument because no ArchiveLogMessage is available
		// in this method.
		final GetURLS urlDOM = new GetURLS(this.device_config, null);
		return urlDOM.getPeConsumerConnection();
	}

	@Override
	protected String getAction() {
		// Fixed label returned for every message this application handles.
		return "HL7 BRIDGE ENCOUNTER";
	}
}
