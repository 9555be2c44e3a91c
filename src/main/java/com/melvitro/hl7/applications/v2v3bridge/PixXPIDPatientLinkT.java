/*
 * Forwards a v2 patient link feed to a V3 PIX Manager and returns the mapped v2 acknowledgement.
 * execute optionally normalizes the PID patient IDs in place, maps the message with the instance's
 * mapper (passing updatableFields when given), sends it through a PIX consumer and maps the MCCI
 * reply back. Any failure is turned into a v2 error ACK; a domain error points at PID-3 component
 * 4.
 */
package com.melvitro.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v3.clients.PixV3Consumer;
import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.mapping.v2v3.pix.PatientXPIDLinkMapper;
import com.spirit.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.spirit.hl7v3.util.CommandUtils;
import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRPAIN201304UV02;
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

/**
 * This class extends BridgeApplication and forwards an incoming V2 patient link message to the V3 PIX Manager as a
 * duplicates resolved message, returning the V2 acknowledgement.
 * 
 */
public class PixXPIDPatientLinkT extends BridgeApplication {

	/**
	 * Built once in the constructor and reused for every message this instance handles.
	 */
	private PatientXPIDLinkMapper incomingMapper = null;

	// ////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a new instance of PixXPIDPatientLinkT
	 * 
	 * @param deviceConfiguration
	 *            a valid HL7Device object included in the configuration file
	 */
	public PixXPIDPatientLinkT(HL7Device deviceConfiguration) throws ApplicationException {
		super(deviceConfiguration);
		this.incomingMapper = new PatientXPIDLinkMapper();
		this.incomingMapper.setMapperConfiguration(this.mapperConfiguration);
	}// end PixXPIDPatientLinkT()

	// ////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Maps the incoming V2 message to V3, sends it to the PIX Manager and returns the V2 acknowledgement
	 * 
	 * @param in
	 *            the incoming V2 message
	 * @param conn
	 *            the connection to use for the PIX Manager
	 */
	@Override
	public Message execute(Message in, HL7NetworkConnection conn, boolean normalizeIDs, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) throws ApplicationException {

		String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
		log_message.setSubject("FEED from " + sending_facility);

		try {
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixXPIDPatientLinkT.processMessage start");
			// The IDs are normalized and written back into the message before mapping, so the V3
			// request carries the normalized domains.
			if (normalizeIDs) { // Normalize the IDs if requested...
				PatientID[] patientIds = new GetPIDPatientIDs(in, this.device_config, log_message).execute();
				for (int i = 0; i < patientIds.length; i++) {
					patientIds[i] = new NormalizeDomain(patientIds[i], in, log_message, this.device_config).execute();
				}
				new SetPatientIDsOrDomains(in, patientIds, this.device_config, log_message).execute();
			}

			// The timer starts before consumer setup, so the logged conversion time also covers
			// the connection setup and the endpoint logging, not just the mapping.
			long startTime = System.currentTimeMillis();
			PixV3Consumer consumer = new PixV3Consumer();
			setConsumerConnection(consumer, this.device_config, conn, log_message);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixXPIDPatientLinkT.processMessage: sending message to:" + consumer.getEndpoint().toExternalForm());
			
			PRPAIN201304UV02 v3message = null;
			// A null updatableFields selects the one-argument mapping; otherwise the list is
			// passed through to the mapper.
			if (updatableFields == null) {
				v3message = (PRPAIN201304UV02) incomingMapper.map_v2v3(in);
			} else {
				v3message = (PRPAIN201304UV02) incomingMapper.map_v2v3(in, updatableFields);
			}
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixXPIDPatientLinkT.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");

			// invoke webservice
			startTime = System.currentTimeMillis();
			// The PIX Manager's reply is an MCCI acknowledgement, not a query response.
			MCCIIN000002UV01 v3response = consumer.duplicatesResolvedSend(v3message);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixXPIDPatientLinkT.processMessage: V3 Pix Manager call end in " + (System.currentTimeMillis() - startTime) + " ms");

			startTime = System.currentTimeMillis();
			Message v2response = AcknowledgementMapper.map_v3v2_5(v3response);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixXPIDPatientLinkT.processMessage: outgoing V3 message converted in " + (System.currentTimeMillis() - startTime) + " ms");

			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixXPIDPatientLinkT.processMessage: adapting V2 response..." );
			return v2response;

		}// end try
		catch (Throwable e1) {
			log_message.addError(CommandUtils.currentTime() + ":[ERROR]PixXPIDPatientLinkT.processMessage", e1);
			Message ack;
			// Since Throwable is caught, every failure gets an ACK; domain errors locate the fault
			// at PID-3-4, while all others use the UNK segment with positions 0 and 0.
			if (e1 instanceof WrongDomainException) {
				ack = new MakeACKError(in, this.device_config, e1, "PID", "3", "4", log_message).execute();
			} else {
				ack = new MakeACKError(in, this.device_config, e1, "UNK", "0", "0", log_message).execute();
			}
			return ack;
		} // end catch
	}

	// ////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected HL7NetworkConnection getConnection() throws ApplicationException {
		// Link messages go to the PIX Manager connection taken from the device configuration.
		return new GetURLS(this.device_config, null).getPixManagerConnection();
	}

	@Override
	protected String getAction() {
		return "HL7 BRIDGE XPID LINK";
	}
}// end class
