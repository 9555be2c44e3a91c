/*
 * Forwards an HL7 v2 patient registration feed to a v3 PIX manager as a record-added message and
 * maps the acknowledgement back to v2. execute sets up the PixV3Consumer connection and can
 * normalize the PID patient identifier domains. It then maps the message with RecordAddedMapper,
 * sends it, and converts the acknowledgement with the static AcknowledgementMapper using the
 * inbound version. Inside the try, failures become an error ACK from MakeACKError, pointed at
 * PID-3.4 for domain errors.
 */
package com.melvitro.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v3.clients.PixV3Consumer;
import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.mapping.v2v3.pix.RecordAddedMapper;
import com.spirit.hl7v3.mapping.v3v2.pix.AcknowledgementMapper;
import com.spirit.hl7v3.util.CommandUtils;
import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.PRPAIN201301UV02;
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

public class PatientAdmitRegister extends BridgeApplication  {

    private RecordAddedMapper incomingMapper = null;

    public PatientAdmitRegister(HL7Device deviceConfiguration) {
        super(deviceConfiguration);
        this.incomingMapper = new RecordAddedMapper();
        this.incomingMapper.setMapperConfiguration(this.mapperConfiguration);
    }

    @Override
    public Message execute(Message in, HL7NetworkConnection connection, boolean normalizeIDs, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) {
        Message ret = null;
        String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
        log_message.setSubject("FEED from " + sending_facility);
        try {
            PixV3Consumer consumer = new PixV3Consumer();
            // Set up before normalization, so connection errors reach the same catch and become an
            // error ACK.
            setConsumerConnection(consumer, this.device_config, connection, log_message);
            if(normalizeIDs) {
              // Identifiers are normalized one by one and written back into the message before
              // mapping, so the v3 record carries the normalized domains.
              PatientID[] patientIds = new GetPIDPatientIDs(in, this.device_config, log_message).execute();
              for(int i=0; i<patientIds.length; i++){
                patientIds[i] = new NormalizeDomain(patientIds[i], in, log_message, this.device_config).execute();
              }
              new SetPatientIDsOrDomains(in, patientIds, this.device_config, log_message).execute();
            }
            
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage start");
            long startTime = System.currentTimeMillis();
            // A null updatableFields selects the one-argument mapping; otherwise the listed field
            // updates are applied during mapping.
            PRPAIN201301UV02 v3message = updatableFields == null ?
              (PRPAIN201301UV02) this.incomingMapper.map_v2v3(in) :
              (PRPAIN201301UV02) this.incomingMapper.map_v2v3(in, updatableFields);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime)
                        + " ms");
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: sending message to:"
                    + consumer.getEndpoint().toExternalForm());
            startTime=System.currentTimeMillis();
            MCCIIN000002UV01 v3response = consumer.recordAddedSend(v3message);
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: V3 Pix Manager call end in " + (System.currentTimeMillis() - startTime)
            + " ms");
            startTime= System.currentTimeMillis();
            // The inbound version is passed so the v2 acknowledgement is built in the same HL7
            // version as the feed.
            ret = AcknowledgementMapper.map_v3v2(v3response, in.getVersion());
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: outgoing V3 message converted in " + (System.currentTimeMillis() - startTime)
            + " ms");
            log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientAdmitRegister.processMessage: adapting V2 response");
        } catch (Throwable e1) {
            e1.printStackTrace();
            log_message.addError(CommandUtils.currentTime() + ":[ERROR]PatientAdmitRegister.processMessage", e1);
            try {
                if (e1 instanceof WrongDomainException) {
                    // A domain error points the ACK at segment PID, field 3, component 4, where
                    // the identifier's domain is held.
                    ret = new MakeACKError(in, this.device_config, e1, "PID", "3", "4", log_message).execute();
                } else {
                    // Any other failure gets an unspecific location: segment UNK, field and
                    // component 0.
                    ret = new MakeACKError(in, this.device_config, e1, "UNK", "0", "0", log_message).execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

	@Override
	protected
	HL7NetworkConnection getConnection() throws ApplicationException {
		// Feeds go to the PIX manager connection from the device configuration.
		return (new GetURLS(this.device_config, null)).getPixManagerConnection();
	}

	@Override
	protected
	String getAction() {
		return "HL7 BRIDGE FEED";
	}

}
