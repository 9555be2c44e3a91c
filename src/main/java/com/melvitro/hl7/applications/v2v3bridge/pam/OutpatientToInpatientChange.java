/*
 * Handles an incoming HL7 v2 encounter change from outpatient to inpatient by sending two HL7 v3
 * messages in turn through one PamV3Consumer. It first sends an ambulatory encounter completed
 * message, then an inpatient encounter started message only if the first is not rejected. Both are
 * mapped from the same v2 message. Optional identifier normalization runs first and fills the PID
 * and PV1 identifiers the mappers read. The reply is the v2 form of the last acknowledgement
 * received, or an error ACK built from the exception type when anything inside the try throws.
 */
package com.melvitro.hl7.applications.v2v3bridge.pam;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v3.clients.PamV3Consumer;
import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.mapping.v2v3.pam.AmbulatoryEncounterCompletedMapper;
import com.spirit.hl7v3.mapping.v2v3.pam.InpatientEncounterStartedMapper;
import com.spirit.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.spirit.hl7v3.util.CommandUtils;
import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRPAIN401003UV02;
import com.spirit.hl7v3.ws.common.PRPAIN402001UV02;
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

public class OutpatientToInpatientChange extends BridgeApplication
{
    /**
     * Builds the ambulatory encounter completed message, the first of the two sent.
     */
    private AmbulatoryEncounterCompletedMapper outpatientMapper = null;
    /**
     * Builds the inpatient encounter started message, sent only after the ambulatory one is not
     * rejected.
     */
    private InpatientEncounterStartedMapper inpatientMapper = null;

    public OutpatientToInpatientChange(HL7Device deviceConfiguration) throws ApplicationException
    {
        super(deviceConfiguration);
        outpatientMapper = new AmbulatoryEncounterCompletedMapper();
        inpatientMapper = new InpatientEncounterStartedMapper();
        // Each mapper gets the inherited mapperConfiguration, read after the super constructor has
        // run.
        outpatientMapper.setMapperConfiguration(mapperConfiguration);
        inpatientMapper.setMapperConfiguration(mapperConfiguration);
    }

    @Override
    public ca.uhn.hl7v2.model.Message execute(ca.uhn.hl7v2.model.Message in, HL7NetworkConnection conn, boolean normalizeIDs, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) throws ApplicationException
    {
        // Outside the try, so an exception here propagates instead of becoming an error ACK.
        String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
        log_message.setSubject("ENCOUNTER from " + sending_facility);
        try
        {
            // When normalizeIDs is set, each PID identifier and then each PV1 identifier goes
            // through NormalizeDomain and is written back into the message in place. Both mappers
            // then read the normalized values. An empty array skips its loop but is still passed
            // to the setter.
            if (normalizeIDs) {
                PatientID[] patientIds = new GetPIDPatientIDs(in, device_config, log_message).execute();
                for (int i = 0; i < patientIds.length; i++) {
                    patientIds[i] = new NormalizeDomain(patientIds[i], in, log_message, device_config).execute();
                }
                new SetPatientIDsOrDomains(in, patientIds, device_config, log_message).execute();

                PatientID[] encounterIds = new GetPV1IDs(in, device_config, log_message).execute();
                for (int i = 0; i < encounterIds.length; i++) {
                    encounterIds[i] = new NormalizeDomain(encounterIds[i], in, log_message, device_config).execute();
                }
                new SetPV1IDsOrDomains(in, encounterIds, device_config, log_message).execute();
            }

            log_message.addInfo(CommandUtils.currentTime() + ":[OK]OutpatientToInpatientChange.processMessage start");
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]OutpatientToInpatientChange.processMessage: sending an ambulatory Encounter Completed message");
            // This timer starts before the consumer is created and configured, so the conversion
            // time logged below also includes the connection setup.
            long startTime = System.currentTimeMillis();
            PamV3Consumer consumer = new PamV3Consumer();
            // The same consumer, set up from device_config and conn, makes both calls.
            setConsumerConnection(consumer, device_config, conn, log_message);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]OutpatientToInpatientChange.processMessage: URL Configured to:" + consumer.getEndpoint().toExternalForm());
            // convert incoming V2 message to V3
            PRPAIN401003UV02 outpatientMessage =((updatableFields == null) ? (PRPAIN401003UV02) outpatientMapper.map_v2v3(in) : (PRPAIN401003UV02) outpatientMapper.map_v2v3(in, updatableFields));
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]OutpatientToInpatientChange.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
            // call the supplier
            startTime = System.currentTimeMillis();
            // The first acknowledgement is mapped to v2 right away, because its code decides
            // whether the inpatient message is sent.
            MCCIIN000002UV01 v3response = consumer.ambulatoryEncounterCompletedSend(outpatientMessage);
            ca.uhn.hl7v2.model.Message outpatientV2response = AcknowledgementMapper.map_v3v2(v3response, in.getVersion());
            // The path /MSA-1 reads the acknowledgement code from the root of the mapped ACK.
            String outpatientAckCode = new ca.uhn.hl7v2.util.Terser(outpatientV2response).get("/MSA-1");
            // Only AE, AR, CE and CR stop the flow and return this ACK. Any other value, including
            // AA, CA or null, goes on to the inpatient message. For example, CR returns here while
            // CA continues.
            if ("AE".equals(outpatientAckCode) || "AR".equals(outpatientAckCode) || "CE".equals(outpatientAckCode) || "CR".equals(outpatientAckCode)) {
                log_message.addInfo(CommandUtils.currentTime() + ":[ERROR]OutpatientToInpatientChange.processMessage: ambulatory Encounter Completed message not accepted (" + outpatientAckCode + ")");
                return outpatientV2response;
            }
            // Logged only after the first call is not rejected, so a rejection leaves no timing
            // entry for that call.
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]OutpatientToInpatientChange.processMessage: V3 Patient Encounter Supplier call end in " + (System.currentTimeMillis() - startTime) + " ms");
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]OutpatientToInpatientChange.processMessage: sending an inpatient Encounter Started message");
            // convert incoming V2 message to V3
            startTime = System.currentTimeMillis();
            // A null updatableFields selects the one-argument map_v2v3; otherwise the list goes to
            // the two-argument overload.
            PRPAIN402001UV02 inpatientMessage = ((updatableFields == null) ? (PRPAIN402001UV02) inpatientMapper.map_v2v3(in) : (PRPAIN402001UV02) inpatientMapper.map_v2v3(in, updatableFields));
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]OutpatientToInpatientChange.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
            // call the supplier
            startTime = System.currentTimeMillis();
            // Once this line is reached the ambulatory completion has gone through, so a failure
            // from here on returns an error ACK while that first message stays sent.
            v3response = consumer.inpatientEncounterStartedSend(inpatientMessage);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]OutpatientToInpatientChange.processMessage: V3 Patient Encounter Consumer call end in " + (System.currentTimeMillis() - startTime) + " ms");

            startTime = System.currentTimeMillis();
            // Only this second acknowledgement is returned, and its code is not checked.
            ca.uhn.hl7v2.model.Message v2response = AcknowledgementMapper.map_v3v2(v3response, in.getVersion());
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]OutpatientToInpatientChange.processMessage: outgoing V3 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]OutpatientToInpatientChange.processMessage: adapting V2 response");
            return v2response;
        }
        catch(Throwable e1)
        {
            e1.printStackTrace();
            // Any Throwable from inside the try, Errors included, is logged and answered with an
            // ACK rather than rethrown.
            log_message.addError(CommandUtils.currentTime() + ":[ERROR]OutpatientToInpatientChange.processMessage", e1);
            ca.uhn.hl7v2.model.Message ack;
            // The segment and the two values passed to MakeACKError depend on the exception type.
            // They are PID, 3 and 4 for WrongDomainException, PV1, 2 and 1 for
            // NoPatientClassFoundException, and UNK, 0 and 0 otherwise.
            if (e1 instanceof WrongDomainException)
                ack = new MakeACKError(in, device_config, e1, "PID", "3", "4", log_message).execute();
            else if (e1 instanceof NoPatientClassFoundException)
                ack = new MakeACKError(in, device_config, e1, "PV1", "2", "1", log_message).execute();
            else
                ack = new MakeACKError(in, device_config, e1, "UNK", "0", "0", log_message).execute();
            return  ack;
        }
    }

    @Override
    protected HL7NetworkConnection getConnection() throws ApplicationException
    {
        // The connection comes from GetURLS for this device, with null as the second argument.
        return new GetURLS(device_config, null).getPeConsumerConnection();
    }

    @Override
    protected String getAction()
    {
        // Same label as InpatientToOutpatientChange returns.
        return "HL7 BRIDGE ENCOUNTER";
    }
}
