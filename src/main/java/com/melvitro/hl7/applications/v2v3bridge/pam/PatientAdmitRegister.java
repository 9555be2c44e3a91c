/*
 * Handles an HL7 v2 encounter message. When asked, it first rewrites the patient and visit
 * identifier domains in the message. It then forwards the message over a local v2 connection and
 * checks that acknowledgement. Next it maps the message to an inpatient, outpatient or emergency
 * v3 encounter-started interaction, chosen by patient class, and sends it through a web-service
 * consumer. The v3 acknowledgement is converted back into a v2 reply. The three mappers are built
 * once and share the inherited mapper configuration, and any failure during execute becomes a v2
 * error ACK instead of propagating.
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
import com.spirit.hl7v3.mapping.v2v3.pam.AmbulatoryEncounterStartedMapper;
import com.spirit.hl7v3.mapping.v2v3.pam.EmergencyEncounterStartedMapper;
import com.spirit.hl7v3.mapping.v2v3.pam.InpatientEncounterStartedMapper;
import com.spirit.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.spirit.hl7v3.util.CommandUtils;
import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRPAIN401001UV02;
import com.spirit.hl7v3.ws.common.PRPAIN402001UV02;
import com.spirit.hl7v3.ws.common.PRPAIN403001UV02;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.applications.v2v3bridge.BridgeApplication;
import com.melvitro.hl7.applications.v2v3bridge.Util;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.GetPIDPatientIDs;
import com.melvitro.hl7.command.GetPV1IDs;
import com.melvitro.hl7.command.GetPV1PatientClass;
import com.melvitro.hl7.command.GetURLS;
import com.melvitro.hl7.command.MakeACKError;
import com.melvitro.hl7.command.NormalizeDomain;
import com.melvitro.hl7.command.SetPV1IDsOrDomains;
import com.melvitro.hl7.command.SetPatientIDsOrDomains;
import com.melvitro.hl7.command.base.NoPatientClassFoundException;
import com.melvitro.hl7.command.base.WrongDomainException;
import com.melvitro.hl7.util.PatientID;

import java.util.List;

public class PatientAdmitRegister extends BridgeApplication {
    /**
     * Each mapper is created in the constructor and reused by every execute call on this instance;
     * they start null only until the constructor runs.
     */
    private AmbulatoryEncounterStartedMapper outpatientMapper = null;
    private InpatientEncounterStartedMapper inpatientMapper = null;
    private EmergencyEncounterStartedMapper emergencyMapper = null;

    public PatientAdmitRegister(HL7Device deviceConfiguration) throws ApplicationException {
        super(deviceConfiguration);
        outpatientMapper = new AmbulatoryEncounterStartedMapper();
        inpatientMapper = new InpatientEncounterStartedMapper();
        emergencyMapper = new EmergencyEncounterStartedMapper();
        // The superclass constructor has already run here, so the inherited mapperConfiguration is
        // read after super(deviceConfiguration) and handed to all three mappers.
        outpatientMapper.setMapperConfiguration(this.mapperConfiguration);
        inpatientMapper.setMapperConfiguration(this.mapperConfiguration);
        emergencyMapper.setMapperConfiguration(this.mapperConfiguration);
    }

    @Override
    public Message execute(Message in, HL7NetworkConnection conn, boolean normalizeIDs,
            List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) throws ApplicationException {
        // The sending facility is only used to label the archive log entry, not to route the
        // message.
        String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
        log_message.setSubject("ENCOUNTER from " + sending_facility);
        try {
            // Normalization happens before the local forward and the v3 mapping, so both see
            // identifiers whose domains were rewritten through SetPatientIDsOrDomains and
            // SetPV1IDsOrDomains.
            if (normalizeIDs) {
                PatientID[] patientIds = new GetPIDPatientIDs(in, device_config, log_message).execute();
                for (int i = 0; i < patientIds.length; i++) {
                    // Each array slot is replaced by its normalized value, and the same array is
                    // then written back into the message.
                    patientIds[i] = new NormalizeDomain(patientIds[i], in, log_message, device_config).execute();
                }
                new SetPatientIDsOrDomains(in, patientIds, device_config, log_message).execute();
                // Visit identifiers get the same normalize-then-write-back treatment as the
                // patient identifiers above.
                PatientID[] encounterIds = new GetPV1IDs(in, device_config, log_message).execute();
                for (int i = 0; i < encounterIds.length; i++) {
                    encounterIds[i] = new NormalizeDomain(encounterIds[i], in, log_message, device_config).execute();
                }
                new SetPV1IDsOrDomains(in, encounterIds, device_config, log_message).execute();
            }
            log_message.addInfo(CommandUtils.currentTime()
                    + ":[OK]PatientAdmitRegister.processMessage start");
            log_message
                    .addInfo(CommandUtils.currentTime()
                            + ":[OK]PatientAdmitRegister.processMessage: Forwarding the V2 Message to the PIX Manager");

            // EXECUTE THE INTERNAL IMPLEMENTATION ON THE V2TOV3 BRIDGE
            // FORWARDING THE MESSAGE TO THE PIX MANAGER
            long startTime = System.currentTimeMillis();
            PamV3Consumer consumer = new PamV3Consumer();
            // The consumer's endpoint is set from the device configuration and the given
            // connection before any send, and the resulting URL is logged.
            setConsumerConnection(consumer, device_config, conn, log_message);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: " + "URL Configured to:"
                    + consumer.getEndpoint().toExternalForm());

            // The forward is synchronous and comes before the v3 mapping, so a rejected forward
            // stops the message before anything is sent to the v3 consumer.
            Message pixResponse = Util.sendAndReceiveV2Message(in, "localhost", 2900);
            
            log_message.addInfo(CommandUtils.currentTime()
                    + ":[OK]PatientAdmitRegister.processMessage: Forward to PIX ends in "
                    + (System.currentTimeMillis() - startTime) + " ms");
            // Terser.get reads field 1, repetition 0, component 1, subcomponent 1 of MSA, i.e. the
            // acknowledgement code. For example "AA" lets processing continue, while "AE" or "AR"
            // throws.
            String pixAckCode = Terser.get((Segment) pixResponse.get("MSA"), 1, 0, 1, 1);
            // Any other value, including null, is treated as success; the thrown Exception is
            // caught below and turned into an UNK error ACK.
            if ("AE".equals(pixAckCode) || "AR".equals(pixAckCode))
                throw new Exception("An error occured when forwarding the encounter message to the PIX Manager");
            // EXECUTING THE MAPPING FROM V2 TO V3
            String patientClass = new GetPV1PatientClass(in, log_message).execute();
            startTime = System.currentTimeMillis();
            MCCIIN000002UV01 v3response = null;
            // Every branch follows the same pattern: with null updatableFields the full map_v2v3
            // overload is used, otherwise only the listed fields are passed to the mapper; the
            // conversion and the send are timed separately.
            if ("I".equals(patientClass)) {
                PRPAIN402001UV02 v3message = updatableFields == null ? inpatientMapper.map_v2v3(in)
                        : inpatientMapper.map_v2v3(in, updatableFields);
                log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: "
                        + "incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
                startTime = System.currentTimeMillis();
                v3response = consumer.inpatientEncounterStartedSend(v3message);
            } else if ("O".equals(patientClass)) {
                PRPAIN401001UV02 v3message = updatableFields == null ? outpatientMapper.map_v2v3(in)
                        : outpatientMapper.map_v2v3(in, updatableFields);
                log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: "
                        + "incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
                startTime = System.currentTimeMillis();
                v3response = consumer.ambulatoryEncounterStartedSend(v3message);
            } else if ("E".equals(patientClass)) {
                PRPAIN403001UV02 v3message = updatableFields == null ? emergencyMapper.map_v2v3(in) : emergencyMapper
                        .map_v2v3(in, updatableFields);
                log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: "
                        + "incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
                startTime = System.currentTimeMillis();
                v3response = consumer.emergencyEncounterStartedSend(v3message);
            } else if ("P".equals(patientClass)) {
                // Pre-registration of a patient intended for a future admission
            } else {
                // Any class other than I, O, E or P, including a missing one, ends here and yields
                // an error ACK pointing at PV1-2-1.
                throw new NoPatientClassFoundException("NO VALID PATIENT CLASS FOUND");
            }
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: "
                    + "V3 Patient Encounter Consumer call end in " + (System.currentTimeMillis() - startTime)
                    + " ms");
            startTime = System.currentTimeMillis();
            // EXECUTING THE MAPPING FROM V3 TO V2
            Message v2response = AcknowledgementMapper.map_v3v2(v3response, in.getVersion());
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: "
                    + "outgoing V3 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
            log_message.addInfo(CommandUtils.currentTime()
                    + ":[OK]PatientAdmitRegister.processMessage: adapting V2 response");
            return v2response;
        } catch (Throwable e) {
            e.printStackTrace();
            log_message.addError(CommandUtils.currentTime()
                    + ":[ERROR]PatientAdmitRegister.processMessage", e);
            Message ack = null;
            // The exception type selects the error location. WrongDomainException points at
            // PID-3-4, NoPatientClassFoundException at PV1-2-1, and anything else, such as an AE
            // reply from the forward, at UNK-0-0.
            if (e instanceof WrongDomainException)
                ack = new MakeACKError(in, device_config, e, "PID", "3", "4", log_message).execute();
            else if (e instanceof NoPatientClassFoundException)
                ack = new MakeACKError(in, device_config, e, "PV1", "2", "1", log_message).execute();
            else
                ack = new MakeACKError(in, device_config, e, "UNK", "0", "0", log_message).execute();
            return ack;
        }
    }

    @Override
    protected HL7NetworkConnection getConnection() throws ApplicationException {
        // The connection is taken from the device configuration's patient encounter consumer
        // settings; no log message is passed to GetURLS here.
        return new GetURLS(device_config, null).getPeConsumerConnection();
    }

    @Override
    protected String getAction() {
        // The label that identifies this application's action to the bridge superclass.
        return "HL7 BRIDGE ENCOUNTER";
    }
}
