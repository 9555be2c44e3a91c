/*
 * Processes a patient merge message. It reads the surviving patient from PID-3 and the retired one
 * from MRG-1 and sends a merge audit record. Then, in the local store, it inserts or updates the
 * survivor and deletes every row matching the retired ID. When both IDs share a domain, registered
 * listeners are told of the merge; otherwise an exception is thrown. Any failure is printed and
 * rethrown as an ApplicationException, with no ACK.
 */
package com.melvitro.hl7.applications.xds;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.DefaultXMLParser;
import ca.uhn.hl7v2.util.SegmentFinder;

import com.melvitro.dto.xds.XdsPatientDto;
import com.melvitro.hl7.command.GetEVN5UserID;
import com.melvitro.hl7.command.GetMRGPatientIDs;
import com.melvitro.hl7.command.GetMSH10MessageControlID;
import com.melvitro.hl7.command.GetMSHReceivingApplicationForPrinting;
import com.melvitro.hl7.command.GetMSHReceivingFacilityForPrinting;
import com.melvitro.hl7.command.GetMSHSendingApplicationForPrinting;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.GetPIDPatientIDs;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.log.audittrail2.PatientMergeSurvival_Receive;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.General;
import com.melvitro.log.tables.ParticipantObjectIDType;

public class XdsPatientMerge extends DefaultApplication {

	private DefaultXMLParser xmlparser = new DefaultXMLParser();

	private String message = null;

	private String server_name = null;

	public XdsPatientMerge(String serverName) {

		server_name = serverName;

	}

	public Message processMessage(Message in) throws ApplicationException {

		long millis = System.currentTimeMillis();

		try {

			System.out.println("RECEIVED A PATIENT MERGE");

			Segment msh = (Segment) in.get("MSH");

			SegmentFinder finder = new SegmentFinder(in);

			Segment pid = finder.findSegment("PID", 0);

			Segment mrg = finder.findSegment("MRG", 0);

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

			PatientID[] patientIds = new GetPIDPatientIDs(in, null, null)
					.execute();

			// mergeIds[0] names the retired patient in the audit; an empty result fails with an
			// index error and ends in the catch block.
			PatientID[] mergeIds = new GetMRGPatientIDs(in, null, null)
					.execute();

			// Duration is measured when this record is built, before any database work.
			AuditMessage2 audit1 = new PatientMergeSurvival_Receive(
					General.EventOutcomeIndicator.SUCCESS
							.getCode(),
					"EHR_SPIRIT", "Example Vendor",
					AuditSourceType.IHE_PIX_MANAGER, new ActiveParticipant(sf
							+ "|" + sa, "Sending Facility|Sending Application"),
					new ActiveParticipant(rf + "|" + ra,
							"Receiving Facility|Receiving Application"),
					userID == null ? null : new ActiveParticipant(userID,
							"User ID"), new ParticipantObject(patientIds[0]
							.toHL7String(), null, null, "Patient Data", null),
					new ParticipantObject(mergeIds[0].toHL7String(), null,
							null, "Merged Patient Data", null),
					ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED,
					new ParticipantObject(
							transactionID,
							ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED
									.getdisplayName().getValue(), null,
							"DURATION", String.valueOf(
									System.currentTimeMillis() - millis)
									.getBytes()));

			audit1.send("SpiritXDSRegistry");

			XdsPatientDBHandle xdsPatientDBHandle = new XdsPatientDBHandle();

			XdsPatientDto xdsPatDto = xdsPatientDBHandle.createXdsPatient(pid,
					3, 0);

			// MRG field 1, first repetition, read the same way as PID-3.
			XdsPatientDto xdsPatDtoMerge = xdsPatientDBHandle.createXdsPatient(
					mrg, 1, 0);

			if (xdsPatDto != null && xdsPatDtoMerge != null) {
				try {
					xdsPatientDBHandle.create();

					// Survivor first: inserted if unknown, otherwise the first match is kept and
					// the rest deleted.
					xdsPatientDBHandle.insertOrUpdateXdsPatient(
							xdsPatientDBHandle.searchXdsPatients(xdsPatDto),
							xdsPatDto);

					// delete the merged patient
					xdsPatientDBHandle.deleteXdsPatient(xdsPatientDBHandle
							.searchXdsPatients(xdsPatDtoMerge));

				} finally {
					// Closes the connection even if a search or write failed.
					xdsPatientDBHandle.remove();
				}

			} else {
				System.out
						.println("XDS-HL7-Server: message contains different Patient-Domain ! No Patient Merged !!");
			}
			
			// the merge is only passed on to the XDS registry within one domain
			if (!xdsPatDto.getDomain().equals(xdsPatDtoMerge.getDomain()))
			{
				throw new Exception("XDS-HL7-Server-MERGE: new XADPID-Domain ("+xdsPatDto.getDomain()+") is different to old XADPID-Domain ()"+xdsPatDtoMerge.getDomain());
			}
			
			
			// Listener failures are only printed here, so the ACK still follows.
			xdsPatientDBHandle.updateXdsEBXmlPatient(xdsPatDto, xdsPatDtoMerge);
			

			return makeACK(msh);

		} catch (Exception e) {

			e.printStackTrace();
			
			ApplicationException eb = new ApplicationException(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}

	}

	/**
	 * Unboxes an Integer; null or any other type makes the cast or unboxing throw, and 0 is
	 * returned.
	 */
	private int getNumberOfRelated(Object o) {
		try {
			return ((Integer) o).intValue();
		} catch (Throwable e) {
			return 0;
		}
	}

}
