package com.melvitro.log.util;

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
import java.util.logging.Level;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Sends the audit messages of one device (or client) to the audit repository: RFC 3881 XML in an RFC 5424 syslog
 * message, over UDP or, with transport "tcp", over TCP (RFC 6587 octet counting). Level OFF stops sending.
 */
public class AuditTrailer {

	private String name;
	private String transport;
	private String host;
	private int port;
	private Level level = Level.INFO;

	AuditTrailer(String name, String transport, String host, int port) {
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
		if (level.intValue() > Level.INFO.intValue())
			return;
		String xml;
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(message.getATNAXML(true)), new StreamResult(w));
			xml = w.toString();
		} catch (AuditTrailException e) {
			throw e;
		} catch (Exception e) {
			throw new AuditTrailException("could not write audit message", e);
		}
		// Here each audit message is to be stored as well, as an AuditTrailDto row (com.melvitro.dto.log).
		byte[] syslog = ("<85>1 " + OffsetDateTime.now() + " " + localHost() + " " + name + " - IHE+RFC-3881 - " + xml)
				.getBytes(StandardCharsets.UTF_8);
		try {
			if ("tcp".equalsIgnoreCase(transport)) {
				try (Socket s = new Socket(host, port)) {
					OutputStream out = s.getOutputStream();
					out.write((syslog.length + " ").getBytes(StandardCharsets.US_ASCII));
					out.write(syslog);
					out.flush();
				}
			} else {
				try (DatagramSocket s = new DatagramSocket()) {
					s.send(new DatagramPacket(syslog, syslog.length, InetAddress.getByName(host), port));
				}
			}
		} catch (Exception e) {
			throw new AuditTrailException("could not send audit message to " + transport + "://" + host + ":" + port, e);
		}
	}

	private static String localHost() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "-";
		}
	}
}
