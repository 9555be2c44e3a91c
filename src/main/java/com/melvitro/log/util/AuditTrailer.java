/*
 * Turns a device's audit messages into XML, wraps each in a syslog line, sends it to the
 * configured repository, then writes it as database rows. sendAuditMessage drives the whole path:
 * getATNAXML validates and builds the DOM, a Transformer serializes it, the bytes go out over TCP
 * or UDP, and store reuses the same DOM and text. The repository and level can change between
 * sends through setRepository and setLevel.
 */
package com.melvitro.log.util;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.log.AuditObjectDtoHandle;
import com.melvitro.dto.log.AuditParticipantDtoHandle;
import com.melvitro.dto.log.AuditTrailDto;
import com.melvitro.dto.log.AuditTrailDtoHandle;
import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.base.AuditMessage2;

import java.io.OutputStream;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Sends the audit messages of one device (or client) to the audit repository: RFC 3881 XML in an RFC 5424 syslog
 * message, over UDP or, with transport "tcp", over TCP (RFC 6587 octet counting), then stores it as audit rows.
 * Level OFF stops sending.
 */
public class AuditTrailer {

	private String name;
	private AuditLogger logger;
	private String transport;
	private String host;
	private int port;
	private Level level = Level.INFO;

	AuditTrailer(String name, String transport, String host, int port) {
		// The logger is looked up under the unchanged name. The syslog app name replaces spaces,
		// which separate header fields, so "PIX Manager" becomes "PIX_Manager".
		this.logger = LogFactory.getAuditLogger(name);
		this.name = name.replace(' ', '_');
		setRepository(transport, host, port);
	}

	void setRepository(String transport, String host, int port) {
		this.transport = transport;
		this.host = host;
		this.port = port;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public void sendAuditMessage(AuditMessage2 message) throws AuditTrailException {
		// Levels above INFO, such as WARNING or OFF, skip both sending and storing. Validation in
		// getATNAXML then runs before anything goes out.
		if (level.intValue() > Level.INFO.intValue())
			return;
		String xml;
		Document doc = message.getATNAXML(true);
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(w));
			xml = w.toString();
		} catch (Exception e) {
			throw new AuditTrailException("could not write audit message", e);
		}
		// The fields follow RFC 5424 order: PRI and version, time, host, app name, "-" as process
		// ID, IHE+RFC-3881 as message ID, "-" for no structured data, then the XML.
		byte[] syslog = ("<85>1 " + OffsetDateTime.now() + " " + localHost() + " " + name + " - IHE+RFC-3881 - " + xml)
				.getBytes(StandardCharsets.UTF_8);
		AuditTrailException sendError = null;
		try {
			if ("tcp".equalsIgnoreCase(transport)) {
				try (Socket s = new Socket(host, port)) {
					OutputStream out = s.getOutputStream();
					// The count is the UTF-8 byte length, not the character count, so a 1200-byte
					// body goes out as "1200 " followed by those bytes.
					out.write((syslog.length + " ").getBytes(StandardCharsets.US_ASCII));
					out.write(syslog);
					out.flush();
				}
			} else {
				// Any transport other than "tcp", including null, sends one UDP datagram.
				try (DatagramSocket s = new DatagramSocket()) {
					s.send(new DatagramPacket(syslog, syslog.length, InetAddress.getByName(host), port));
				}
			}
		} catch (Exception e) {
			// The error is held so the message is still stored, and it is thrown only after store.
			sendError = new AuditTrailException("could not send audit message to " + transport + "://" + host + ":" + port, e);
		}
		// the row is the local record of the audit; a client's machine has no PIX database, so a failure is only logged
		try {
			store(doc, xml);
		} catch (Exception e) {
			logger.log(Level.WARNING, "audit message not stored: " + e, e);
		}
		if (sendError != null)
			throw sendError;
	}

	/** Stores the message as an AuditTrailDto row with a row for each participant and object. */
	private static void store(Document doc, String xml) throws Exception {
		Element event = (Element) doc.getElementsByTagName("EventIdentification").item(0);
		// The trail takes fields from the event element and then from the audit source element.
		// Index 1 is null here and holds the trail's key on child rows.
		AuditTrailDto trail = (AuditTrailDto) fill(new AuditTrailDtoHandle(), event, "", null);
		fill(trail, new AuditTrailDtoHandle(), (Element) doc.getElementsByTagName("AuditSourceIdentification").item(0), "");
		trail.setEventOutcome(event.getAttribute("EventOutcomeIndicator"));
		// EventDateTime was written with OffsetDateTime.toString, so parse reads it back with its
		// offset.
		trail.setEventDateTime(Date.from(OffsetDateTime.parse(event.getAttribute("EventDateTime")).toInstant()));
		trail.setMessage(xml);
		DtoConnect connect = new DtoConnect();
		try {
			// The trail row goes in first. Participant and object rows get trail.getPk(), read
			// after that insert, and the finally block releases the connection even when an insert
			// fails.
			connect.create();
			insert(connect, trail, new AuditTrailDtoHandle());
			NodeList participants = doc.getElementsByTagName("ActiveParticipant");
			for (int i = 0; i < participants.getLength(); i++)
				insert(connect, fill(new AuditParticipantDtoHandle(), (Element) participants.item(i), "", trail.getPk()),
						new AuditParticipantDtoHandle());
			NodeList objects = doc.getElementsByTagName("ParticipantObjectIdentification");
			for (int i = 0; i < objects.getLength(); i++)
				insert(connect, fill(new AuditObjectDtoHandle(), (Element) objects.item(i), "Participant", trail.getPk()),
						new AuditObjectDtoHandle());
		} finally {
			connect.remove();
		}
	}

	private static DtoBase fill(DTOBaseHandle handle, Element e, String prefix, String auditPk) {
		DtoBase dto = handle.createDto();
		dto.setDtoValueFast(1, auditPk);
		fill(dto, handle, e, prefix);
		return dto;
	}

	/** Sets each field of dto from the attribute, or child element (its code or text), of e named prefix + field. */
	private static void fill(DtoBase dto, DTOBaseHandle handle, Element e, String prefix) {
		// For each field, an attribute wins over a child element, and the first matching
		// descendant is used. A child gives its code attribute when it has one, otherwise its
		// text, and type 'B' becomes a Boolean. With prefix Participant, a field ObjectID reads
		// ParticipantObjectID.
		for (Object o : handle.getFields()) {
			DTOFieldDef f = (DTOFieldDef) o;
			String name = prefix + f.getName();
			NodeList children = e.getElementsByTagName(name);
			Element child = children.getLength() > 0 ? (Element) children.item(0) : null;
			String value = e.hasAttribute(name) ? e.getAttribute(name) : child == null ? null
					: child.hasAttribute("code") ? child.getAttribute("code") : child.getTextContent();
			if (value != null)
				dto.setDtoValueFast(f.getIndex(), f.getType() == 'B' ? (Object) Boolean.valueOf(value) : value);
		}
	}

	private static void insert(DtoConnect connect, DtoBase dto, DTOBaseHandle handle) throws Exception {
		Vector<DTOBaseHandle> levels = new Vector<DTOBaseHandle>();
		levels.add(handle);
		connect.insert(dto, levels);
	}

	private static String localHost() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			// "-" is the syslog empty value, so a failed lookup still leaves the header well
			// formed.
			return "-";
		}
	}
}
