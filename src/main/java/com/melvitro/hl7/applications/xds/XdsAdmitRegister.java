/*
 * Handles an incoming HL7 patient admit or register message. It encodes the message as XML for the
 * audit log and reads the sender, receiver, user, control ID and patient IDs. It then sends an
 * insert audit record, or an update record when the trigger event is A08. Next it builds a patient
 * from the first repetition of PID-3 and inserts or updates it through XdsPatientDBHandle, and
 * returns an ACK made from MSH. Any exception is logged with the message text and rethrown as an
 * ApplicationException.
 */
package com.melvitro.hl7.applications.xds;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.DefaultXMLParser;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.dto.xds.XdsPatientDto;
import com.melvitro.hl7.command.GetEVN5UserID;
import com.melvitro.hl7.command.GetMSH10MessageControlID;
import com.melvitro.hl7.command.GetMSHReceivingApplicationForPrinting;
import com.melvitro.hl7.command.GetMSHReceivingFacilityForPrinting;
import com.melvitro.hl7.command.GetMSHSendingApplicationForPrinting;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.GetPIDPatientIDs;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.log.audittrail2.PatientInsert_Receive;
import com.melvitro.log.audittrail2.PatientUpdate_Receive;
import com.melvitro.log.base.Action;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.LogEvent;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.General;
import com.melvitro.log.tables.ParticipantObjectIDType;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

import java.net.InetAddress;
import java.util.logging.Level;

public class XdsAdmitRegister extends DefaultApplication {

	private DefaultXMLParser xmlparser = new DefaultXMLParser();

	/**
	 * Encoded text of the message in progress, kept so the failure handler can attach it to its
	 * log event.
	 */
	private String message = null;

	private String server_name = null;

	private AuditLogger logger;

	public XdsAdmitRegister(String serverName) {

		server_name = serverName;
		
		logger = LogFactory.getAuditLogger(server_name);

	}

	public Message processMessage(Message in) throws ApplicationException {
		
		long millis = System.currentTimeMillis();
		
		try {
			System.out.println("RECEIVED A PATIENT ADMIT-REGISTER");
			
			message = xmlparser.encode(in);

			LogEvent e = new LogEvent(Level.INFO, new Action(server_name),
					"Message Received (see inside)", this.getClass().getName(),
					"processMessage");

			e.setLongMessage(message);

			logger.log(e);
				
			String sf = new GetMSHSendingFacilityForPrinting(in, null)
			.execute();
	String sa = new GetMSHSendingApplicationForPrinting(in, null)
			.execute();
	String rf = new GetMSHReceivingFacilityForPrinting(in, null)
			.execute();
	String ra = new GetMSHReceivingApplicationForPrinting(in, null)
			.execute();
	String userID = new GetEVN5UserID(in, null).execute();
	String transactionID = new GetMSH10MessageControlID(in, null)
			.execute();
	// Only the first patient ID is used below; an empty result makes the index fail, which ends in
	// the catch block as an ApplicationException.
	PatientID[] patientIds = new GetPIDPatientIDs(in, null, null)
			.execute();

			Segment msh = (Segment) in.get("MSH");
			
			SegmentFinder finder = new SegmentFinder(in);
			
			Segment pid = finder.findSegment("PID", 0);

			AuditMessage2 audit = null;
			
			// an A08 event updates an existing patient, all others insert one
			boolean insert=true;
	String eventtype;
			try
			{
				// Reads MSH-9 component 2, the trigger event; a type of ADT^A08 gives A08 and
				// selects the update audit. If the lookup throws, the trace is printed and the
				// insert path is kept.
				eventtype = Terser.get(msh, 9, 0, 2, 1);
				System.out.println("eventtype:"+eventtype);

				if ("A08".equals(eventtype))
				{
					insert=false;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}

				
			if (insert)
			{
					// The duration object carries the milliseconds since processMessage began, as
					// the bytes of its decimal string, so 42 ms becomes the bytes of "42". It is
					// measured here, before the audit is sent and the patient stored.
					audit = new PatientInsert_Receive(
					General.EventOutcomeIndicator.SUCCESS.getCode(),
					"EHR_SPIRIT", "Example Vendor",
					AuditSourceType.IHE_PIX_MANAGER, new ActiveParticipant(sf
							+ "|" + sa, "Sending Facility|Sending Application",
							null, "unknown", "2"), new ActiveParticipant(rf
							+ "|" + ra,
							"Receiving Facility|Receiving Application", null,
							InetAddress.getLocalHost().getHostAddress(), "2"),
					userID == null ? null : new ActiveParticipant(userID,
							"User ID"), new ParticipantObject(patientIds[0]
							.toHL7String(), null, null, "Patient Data", null),
					ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED,
					new ParticipantObject(
							transactionID,
							ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED
									.getdisplayName().getValue(), null,
							"DURATION", String.valueOf(
									System.currentTimeMillis() - millis)
									.getBytes()));
				
			}
			else
			{
				audit  = new PatientUpdate_Receive(
							General.EventOutcomeIndicator.SUCCESS.getCode(),
							"EHR_SPIRIT", "Example Vendor",
							AuditSourceType.IHE_PIX_MANAGER, new ActiveParticipant(sf
									+ "|" + sa, "Sending Facility|Sending Application",
									null, "unknown", "2"), new ActiveParticipant(rf
									+ "|" + ra,
									"Receiving Facility|Receiving Application", null,
									InetAddress.getLocalHost().getHostAddress(), "2"),
							userID == null ? null : new ActiveParticipant(userID,
									"User ID"), new ParticipantObject(patientIds[0]
									.toHL7String(), null, null, "Patient Data", null),
							null, ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED,
							new ParticipantObject(
									transactionID,
									ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED
											.getdisplayName().getValue(), null,
									"DURATION", String.valueOf(
											System.currentTimeMillis() - millis)
											.getBytes()));
			}

			// The audit goes out before the database work, so it reports success even if storing
			// the patient then fails.
			audit.send("SpiritXDSRegistry");

			XdsPatientDBHandle xdsPatientDBHandle = new XdsPatientDBHandle();

			// Field 3 of PID, first repetition; a missing ID, domain or domain type makes this
			// throw an ApplicationException.
			XdsPatientDto xdsPatDto = xdsPatientDBHandle.createXdsPatient(pid,
					3, 0);
			
			
			if (xdsPatDto != null) {
				try {
					// The connection must be open before searching; the finally block closes it
					// whether the search or the write succeeds or not.
					xdsPatientDBHandle.create();

					// No match inserts the new patient; one or more matches keep only the first
					// and update it.
					xdsPatientDBHandle.insertOrUpdateXdsPatient(
							xdsPatientDBHandle.searchXdsPatients(xdsPatDto),
							xdsPatDto);

				} finally {
					xdsPatientDBHandle.remove();
				}

			} else {
				System.out.println("XDS-HL7-Server: message contains different Patient-Domain ! No Patient Stored !!");
			}
			
			return makeACK(msh);
			
		} catch (Exception e) {
			e.printStackTrace();

			LogEvent event = new LogEvent(Level.WARNING, new Action("Order"),
					"Failed to merge (look inside for message and exception).",
					this.getClass().getName(), "processMessage");

			event.setLongMessage(message);

			event.setThrown(e);

			logger.log(event);

			// The original stack trace is copied so the rethrown exception points at where the
			// failure happened.
			ApplicationException eb = new ApplicationException(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
	}

}
