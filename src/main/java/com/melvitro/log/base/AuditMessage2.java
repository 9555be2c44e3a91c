package com.melvitro.log.base;

import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.tables.General;
import com.melvitro.log.tables.ParticipantObjectIDType;
import com.melvitro.log.util.LogFactory;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.DOMOutputter;
import org.w3c.dom.Document;

/**
 * An audit message (RFC 3881 / DICOM PS3.15 A.5, as used by IHE ATNA). The subclasses fill in the event, the
 * participants and the objects of their transaction; send() hands it to the audit trailer of a device.
 */
public abstract class AuditMessage2 {

	private Element event;
	private Element source;
	private List<Element> participants = new ArrayList<Element>();
	private List<Element> objects = new ArrayList<Element>();
	private List<String> missing = new ArrayList<String>();

	/**
	 * @param outcome General.EventOutcomeIndicator code
	 * @param actionCode C(reate), R(ead), U(pdate), D(elete), E(xecute)
	 * @param type event type code (the IHE transaction), may be null
	 * @throws AuditTrailException without outcome or audit source ID
	 */
	protected AuditMessage2(String outcome, String actionCode, CodedEntry eventID, CodedEntry type, String sourceID,
			String enterpriseSiteID, CodedEntry sourceType) throws AuditTrailException {
		if (outcome == null || sourceID == null)
			throw new AuditTrailException(getClass().getSimpleName() + " without "
					+ (outcome == null ? "EventOutcomeIndicator" : "AuditSourceID"));
		event = new Element("EventIdentification");
		event.setAttribute("EventActionCode", actionCode);
		event.setAttribute("EventDateTime", OffsetDateTime.now().toString());
		event.setAttribute("EventOutcomeIndicator", outcome);
		event.addContent(eventID.toElement("EventID"));
		addEventType(type);
		source = new Element("AuditSourceIdentification");
		set(source, "AuditEnterpriseSiteID", enterpriseSiteID);
		source.setAttribute("AuditSourceID", sourceID);
		if (sourceType != null)
			source.addContent(sourceType.toElement("AuditSourceTypeCode"));
	}

	/** A further event type code; null is left out. */
	protected void addEventType(CodedEntry type) {
		if (type != null)
			event.addContent(type.toElement("EventTypeCode"));
	}

	/** Sending side (UserIsRequestor), receiving side and the human user of an exchange; null ones are left out. */
	protected void addParticipants(ActiveParticipant source, ActiveParticipant destination, ActiveParticipant user) {
		addParticipant(source, true, General.ROLE_SOURCE);
		addParticipant(destination, false, General.ROLE_DESTINATION);
		addParticipant(user, true, null);
	}

	protected void addParticipant(ActiveParticipant participant, boolean requestor, CodedEntry role) {
		if (participant != null)
			participants.add(participant.toElement(requestor, role));
	}

	/** A patient (person, role patient, ID = patient id); null is left out. */
	protected Element addPatient(ParticipantObject patient) {
		return addObject(patient, "1", "1", ParticipantObjectIDType.PATIENT_NUMBER);
	}

	/** The transaction (system object, role job, ID = message control id) of the given type; null is left out. */
	protected void addTransaction(ParticipantObject transaction, CodedEntry type) {
		addObject(transaction, "2", "20", type);
	}

	/** A query (system object, role query): the query (QPD), MSH-10 as ID and detail. */
	protected void addQuery(byte[] query, byte[] messageControlID, CodedEntry type) {
		if (query != null || messageControlID != null)
			addObject(new ParticipantObject(messageControlID == null ? null : new String(messageControlID,
					StandardCharsets.UTF_8), null, query, "MSH-10", messageControlID), "2", "24", type);
	}

	private Element addObject(ParticipantObject object, String typeCode, String role, CodedEntry idType) {
		if (object == null)
			return null;
		if (object.getId() == null)
			missing.add("ParticipantObjectID");
		Element e = object.toElement(typeCode, role, idType);
		objects.add(e);
		return e;
	}

	/**
	 * The message as a DOM document (root AuditMessage).
	 * @param validate whether to refuse a message that lacks a required part
	 */
	public Document getATNAXML(boolean validate) throws AuditTrailException {
		if (validate && (!missing.isEmpty() || participants.isEmpty()))
			throw new AuditTrailException("Audit message " + getClass().getSimpleName() + " lacks "
					+ (participants.isEmpty() ? "ActiveParticipant " : "") + missing);
		Element root = new Element("AuditMessage");
		root.addContent((Element) event.clone());
		for (Element e : participants)
			root.addContent((Element) e.clone());
		root.addContent((Element) source.clone());
		for (Element e : objects)
			root.addContent((Element) e.clone());
		try {
			return new DOMOutputter().output(new org.jdom.Document(root));
		} catch (JDOMException e) {
			throw new AuditTrailException("Audit message " + getClass().getSimpleName() + " not built", e);
		}
	}

	/** Sends this message to the audit repository of the device (see LogFactory.getAuditTrailer). */
	public void send(String deviceName) throws AuditTrailException {
		LogFactory.getAuditTrailer(deviceName).sendAuditMessage(this);
	}

	static void set(Element e, String attribute, String value) {
		if (value != null)
			e.setAttribute(attribute, value);
	}

	protected static void addDetail(Element object, String type, byte[] value) {
		object.addContent(new Element("ParticipantObjectDetail").setAttribute("type", type).setAttribute("value",
				base64(value)));
	}

	static String base64(byte[] value) {
		return Base64.getEncoder().encodeToString(value);
	}
}
