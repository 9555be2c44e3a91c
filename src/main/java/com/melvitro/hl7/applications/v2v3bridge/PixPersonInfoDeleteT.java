/*
 * Acknowledges a v2 patient delete message for one configured device, writing an audit log entry
 * for it. The single-argument processMessage builds the ArchiveLogMessage, looks up the PIX
 * Manager URL and hands both to the four-argument overload, which sets the log subject and builds
 * a plain ACK. Any failure in that overload is turned into an error ACK, and the log entry is
 * written in a finally block whatever the outcome.
 */
package com.melvitro.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Message;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.util.CommandUtils;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.GetURLS;
import com.melvitro.hl7.command.MakeACK;
import com.melvitro.hl7.command.MakeACKError;
import com.melvitro.hl7.command.base.WrongDomainException;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

import java.util.List;

public class PixPersonInfoDeleteT extends DefaultApplication {

	private HL7Device device_config = null;
	/**
	 * Audit logger obtained per device name; it is shared by every ArchiveLogMessage this instance
	 * creates.
	 */
	private AuditLogger logger = null;

	public PixPersonInfoDeleteT(HL7Device deviceConfiguration)
			throws ApplicationException {
		this.device_config = deviceConfiguration;
		this.logger = LogFactory.getAuditLogger(deviceConfiguration
				.getHL7DeviceName());
	}

	@Override
	public Message processMessage(Message in) throws ApplicationException {
		String action = "HL7 BRIDGE FEED";
		ArchiveLogMessage log_message = new ArchiveLogMessage(
				new Action(action), null, logger);

		try {
			// No updatable fields are passed on this path.
			return processMessage(in, (new GetURLS(device_config, log_message))
					.getPixManagerURL(), null, log_message);
		} finally {
			// Runs even when the overload throws, so each received message produces a log entry.
			log_message.log();
		}
	}

	public Message processMessage(Message in, String url,
			List<Pair<String, String>> updatableFields,
			ArchiveLogMessage log_message) throws ApplicationException {
		// Runs before the try block, so a failure while reading MSH here propagates rather than
		// producing an error ACK.
		String sending_facility=new GetMSHSendingFacilityForPrinting(in,log_message).execute();
		log_message.setSubject("Delete from "+sending_facility);
		
		try {
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixPersonInfoDeleteT.processMessage start");
			log_message.addInfo(CommandUtils.currentTime()
					+ ":[OK]PixPersonInfoDeleteT.processMessage: Nothing is done; TODO: implement logic");

			// The ACK is built from the incoming message and device configuration; no other data
			// is consulted.
			Message v2response = new MakeACK(in,device_config, log_message).execute();
			return v2response;
		} catch (Throwable e1) {
			log_message.addError(CommandUtils.currentTime()
					+ ":[ERROR]PixPersonInfoDeleteT.processMessage", e1);
			Message ack;
			// Domain errors get the PID/3/4 location for the error ACK; any other failure gets
			// UNK/0/0.
			if (e1 instanceof WrongDomainException)
				ack = new MakeACKError(in, device_config, e1, "PID", "3", "4", log_message).execute();
			else
				ack = new MakeACKError(in, device_config, e1, "UNK", "0", "0", log_message).execute();
			return ack;
			}
	}

}
