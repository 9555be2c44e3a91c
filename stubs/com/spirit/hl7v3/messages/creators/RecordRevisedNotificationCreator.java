/* Stand-in for the maker's com.spirit.hl7v3.messages.creators (not served): only what this project calls. */
package com.spirit.hl7v3.messages.creators;

import com.spirit.hl7v3.mapping.V2V3Mapper;
import com.spirit.hl7v3.messages.BasicCreator;
import com.spirit.hl7v3.ws.common.CE;
import com.spirit.hl7v3.ws.common.CS;
import com.spirit.hl7v3.ws.common.ControlActProcess;
import com.spirit.hl7v3.ws.common.II;
import com.spirit.hl7v3.ws.common.PRPAIN201302UV02;
import com.spirit.hl7v3.ws.common.PRPAMT201302UV02PatientId;
import com.spirit.hl7v3.ws.common.PRPAMT201302UV02PatientIdUpdateMode;
import com.spirit.hl7v3.ws.common.Party;
import com.spirit.hl7v3.ws.common.Patient;
import com.spirit.hl7v3.ws.common.Person;
import com.spirit.hl7v3.ws.common.RegistrationEvent;
import com.spirit.hl7v3.ws.common.TS;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Builds a PIX update notification (PRPA_IN201302UV02, ITI-46): sender, receivers and the patient's identifiers. */
public class RecordRevisedNotificationCreator extends BasicCreator {

	private final PRPAIN201302UV02 message = new PRPAIN201302UV02();
	private final Patient patient = new Patient();

	public RecordRevisedNotificationCreator() {
		message.setId(generateUniqueUUID());
		message.setCreationTime(new TS(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
		II interaction = new II();
		interaction.setRoot(V2V3Mapper.INTERACTION_ROOT);
		interaction.setExtension("PRPA_IN201302UV02");
		message.setInteractionId(interaction);
		message.setProcessingCode(new CS("P"));
		message.setProcessingModeCode(new CS("T"));
		message.setAcceptAckCode(new CS("AL"));
		patient.setStatusCode(new CS("active"));
		patient.setPatientPerson(new Person());
		ControlActProcess c = new ControlActProcess();
		c.setCode(new CE("PRPA_TE201302UV02", V2V3Mapper.INTERACTION_ROOT));
		c.getSubject().add(new ControlActProcess.Subject(new RegistrationEvent("active", patient, null)));
		message.setControlActProcess(c);
	}

	public void setSender(II deviceId, II organizationId) {
		message.setSender(new Party("SND", deviceId, organizationId));
	}

	public void addReceiver(II deviceId, II organizationId) {
		message.getReceiver().add(new Party("RCV", deviceId, organizationId));
	}

	public void addPatientId(II id, PRPAMT201302UV02PatientIdUpdateMode updateMode) {
		patient.getId().add(new PRPAMT201302UV02PatientId(id, updateMode));
	}

	public PRPAIN201302UV02 getMessage() {
		return message;
	}
}
