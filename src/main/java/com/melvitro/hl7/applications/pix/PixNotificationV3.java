/*
 * Turns an incoming HL7 v2 patient identity message into an HL7 v3 record-revised notification and
 * acknowledges the v2 message right away. Patient IDs are read from the message's PID data. The
 * sender comes from the named PIX device's translated application and facility names, while the
 * receiver and endpoint come from fixed fields. The notification is sent to the PIX consumer web
 * service on a separate thread. Because the ACK is built as soon as that thread starts, it does
 * not reflect whether delivery succeeded.
 */
package com.melvitro.hl7.applications.pix;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Message;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.manager.HL7DeviceManager;
import com.spirit.hl7v3.messages.creators.RecordRevisedNotificationCreator;
import com.spirit.hl7v3.ws.common.II;
import com.spirit.hl7v3.ws.common.PRPAIN201302UV02;
import com.spirit.hl7v3.ws.common.PRPAMT201302UV02PatientIdUpdateMode;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.command.GetPIDPatientIDs;
import com.melvitro.hl7.command.MakeACK;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

public class PixNotificationV3 extends DefaultApplication {
    /**
     * These receiver settings have no setter, so every instance sends to the same consumer
     * identity, endpoint, service name and namespace.
     */
    private String RECEIVER_ID = "1.3.6.1.4.1.21367.2009.1.3.2.245";
    private String RECEIVER_ORG_ID = "SPIRIT";
    private String RECEIVER_ENDPOINT = "http://localhost:8080/HL7V3/pix/SpiritPIXConsumer";
    private String RECEIVER_SERVICENAME = "PIXConsumer_Service";
    private String RECEIVER_NAMESPACE = "urn:ihe:iti:pixv3:2007";
    private HL7Device device_config = null;
    private String device_config_of_pix = null;
    private AuditLogger logger = null;

    public PixNotificationV3(HL7Device deviceConfiguration, String pixDeviceName) throws ApplicationException {
        this.device_config = deviceConfiguration;
        this.device_config_of_pix = pixDeviceName;
    }

    /**
     * Processes an incoming message and returns the appropriate response.
     *
     * @param in The message to process.
     * @return The processed response.
     * @throws ApplicationException if there is an error.
     */
    public Message processMessage(Message in) throws ApplicationException {
        // The audit logger is looked up by the receiving device's name on each call.
        logger = LogFactory.getAuditLogger(device_config.getHL7DeviceName());
        ArchiveLogMessage log_message = null;
        long tStartMessage = System.currentTimeMillis();
        PatientID[] patientIds = null;
        try {
            RecordRevisedNotificationCreator creatorNotification = new RecordRevisedNotificationCreator();
            // This log message is shared by ID extraction, the sending thread and ACK creation, so
            // all three record under the same action.
            log_message = new ArchiveLogMessage(new Action("PIXV3 NOTIFICATION FORWARD"), "forwarding to " + RECEIVER_ENDPOINT, logger);

            HL7Device device_config_pix = new HL7DeviceManager().getDeviceForName(device_config_of_pix);
            patientIds = new GetPIDPatientIDs(in, device_config, log_message).execute();

            // sender
            II senderId = new II();
            // Only the first translated application name becomes the sender root. An empty array
            // throws here and is rewrapped below.
            senderId.setRoot(device_config_pix.getHL7ApplicationNameTranslated()[0]);

            II senderOrgId = new II();
            senderOrgId.setRoot(device_config_pix.getHL7FacilityNameTranslated());

            // ID rec
            II receiverId = new II();
            receiverId.setRoot(RECEIVER_ID);
            II receiverOrgId = new II();
            receiverOrgId.setRoot(RECEIVER_ORG_ID);

            creatorNotification.setSender(senderId, senderOrgId);
            creatorNotification.addReceiver(receiverId, receiverOrgId);

            // Each PID identifier becomes one II: the domain universal id as root, the local id as
            // extension and the namespace as assigning authority, all with update mode A. For
            // example, two IDs in the PID yield two patient-id entries.
            for (int i = 0; i < patientIds.length; i++) {
                II patId = new II();
                patId.setRoot(patientIds[i].getDomainUniversalId());
                patId.setExtension(patientIds[i].getId());
                patId.setAssigningAuthorityName(patientIds[i].getDomainNamespaceId());
                creatorNotification.addPatientId(patId, PRPAMT201302UV02PatientIdUpdateMode.A);
            }

            PRPAIN201302UV02 notificationMessage = creatorNotification.getMessage();

            PixNotificationV3Thread notificationThread = new PixNotificationV3Thread(notificationMessage, log_message, RECEIVER_ENDPOINT, RECEIVER_NAMESPACE, RECEIVER_SERVICENAME);
            // start returns at once; the web service call runs concurrently with the ACK creation
            // below.
            notificationThread.start();

            Message ack = new MakeACK(in, device_config, log_message).execute();
            return ack;
        } catch (Throwable e) {
            // Any failure, including an ApplicationException, is printed and then rewrapped into a
            // new ApplicationException carrying the message and stack trace.
            e.printStackTrace();
            ApplicationException ae = new ApplicationException(e.getMessage());
            ae.setStackTrace(e.getStackTrace());
            throw ae;
        }

    }

}
