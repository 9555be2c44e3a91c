/*
 * Converts an HL7 v2 patient update into a v3 record-revised notification, sends it through a
 * PixV3NotificationConsumer, and maps the acknowledgement back to v2. Unlike the registration
 * feed, it does no domain normalization and ignores updatableFields. It maps the message before
 * setting up the connection, so a mapping failure ends before any endpoint is configured. Any
 * Throwable in the try produces an error ACK with an unspecific UNK location.
 */
package com.melvitro.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v3.clients.PixV3NotificationConsumer;
import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.mapping.v2v3.pix.RecordRevisedMapper;
import com.spirit.hl7v3.mapping.v3v2.pix.AcknowledgementNotificationMapper;
import com.spirit.hl7v3.util.CommandUtils;
import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRPAIN201302UV02;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.GetURLS;
import com.melvitro.hl7.command.MakeACKError;

import java.util.List;

public class PixNotificationT extends BridgeApplication {

    private RecordRevisedMapper incomingMapper = null;
    
    private AcknowledgementNotificationMapper outgoingMapper = null;

    public PixNotificationT(HL7Device deviceConfiguration) throws ApplicationException {
        super(deviceConfiguration);
        this.incomingMapper = new RecordRevisedMapper();
        this.incomingMapper.setMapperConfiguration(this.mapperConfiguration);
        this.outgoingMapper = new AcknowledgementNotificationMapper();
        this.outgoingMapper.setMapperConfiguration(this.mapperConfiguration);
    }

    @Override
    public Message execute(Message in, HL7NetworkConnection conn, boolean normalizeIDs, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message)
            throws ApplicationException {
        Message v2response = null;
        String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
        log_message.setSubject("FEED from " + sending_facility);
        try {

            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixNotificationT.processMessage start");
            long startTime = System.currentTimeMillis();
            // The one-argument mapping is always used here; the normalizeIDs and updatableFields
            // arguments are not consulted.
            PRPAIN201302UV02 v3message = (PRPAIN201302UV02) this.incomingMapper.map_v2v3(in);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixNotificationT.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime)
                    + " ms");

            PixV3NotificationConsumer consumer = new PixV3NotificationConsumer();
            // Must come before getEndpoint below, which reports the endpoint this call configures.
            setConsumerConnection(consumer, this.device_config, conn, log_message);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixNotificationT.processMessage: sending message to:"
                    + consumer.getEndpoint().toExternalForm());
            startTime=System.currentTimeMillis();
            MCCIIN000002UV01 v3response = consumer.recordRevisedNotificationSend(v3message);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixNotificationT.processMessage: V3 Pix Manager call end in " + (System.currentTimeMillis() - startTime)
                    + " ms");
            startTime=System.currentTimeMillis();
            // The outgoing mapper works on the v3 acknowledgement alone, without the inbound
            // message or its version.
            v2response = this.outgoingMapper.map_v3v2(v3response);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixNotificationT.processMessage: outgoing V3 message converted in " + (System.currentTimeMillis() - startTime)
                    + " ms");
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixNotificationT.processMessage: adapting V2 response");

            return v2response;
        } catch (Throwable e1) {
            log_message.addError(CommandUtils.currentTime() + ":[ERROR]PixNotificationT.processMessage", e1);
            // Built from the inbound message and device configuration, so the sender still gets a
            // v2 acknowledgement when mapping or sending fails.
            Message ack = new MakeACKError(in, this.device_config, e1, "UNK", "0", "0", log_message).execute();
            return ack;
        }
    }

    @Override
	protected
	HL7NetworkConnection getConnection() throws ApplicationException {
		// Notifications go to the PIX consumer connection from the device configuration.
		return (new GetURLS(this.device_config, null)).getPixConsumerConnection();
	}

	@Override
	protected
	String getAction() {
		return "HL7 BRIDGE NOTIFICATION";
	}
}
