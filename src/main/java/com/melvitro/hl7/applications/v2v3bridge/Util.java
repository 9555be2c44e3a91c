/*
 * Static helpers for the bridge: serializing a JAXB object to a string, sending a v2 message over
 * a socket and waiting for the reply, and adding a Username HTTP header to a V3 client's
 * web-service port.
 */
package com.melvitro.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.GenericParser;

import com.spirit.hl7v2.protocol.TmedLowerLayerProtocol;
import com.spirit.hl7v3.clients.HL7ClientException;
import com.spirit.hl7v3.clients.PamV3Consumer;
import com.spirit.hl7v3.clients.PdqV3Consumer;
import com.spirit.hl7v3.clients.PixV3Consumer;
import com.spirit.hl7v3.clients.PixV3NotificationConsumer;
import com.spirit.hl7v3.clients.V3Client;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;

public class Util {
	/**
	 * ByteArrayOutputStream.toString() decodes the bytes with the platform default charset.
	 */
	public static String marshal(Object obj, Marshaller marshaller) throws JAXBException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		marshaller.marshal(obj, out);
		return out.toString();
	}

	/**
	 * Opens a new socket for each call and closes the connection in the finally block whether the
	 * reply arrives or the send fails; if the socket cannot be created, the call throws before any
	 * connection exists.
	 */
	public static Message sendAndReceiveV2Message(Message msg, String host, int port) throws Exception {
		Socket s = new Socket(host, port);
		Connection conn = new Connection(new GenericParser(), new TmedLowerLayerProtocol(), s);
		conn.activate();
		try {
			return (Message) (conn.getInitiator().sendAndReceive(msg));
		} finally {
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * Every client is tagged with Username BRIDGE, set only on the port that matches its concrete
	 * type, checked in the order shown; a client of any other type gets no header.
	 */
	public static void setUser(V3Client client) throws HL7ClientException {
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		headers.put("Username", Collections.singletonList("BRIDGE"));
		if (client instanceof PixV3Consumer) {
			((BindingProvider) client.getPIXManagerPort()).getRequestContext().put(MessageContext.HTTP_REQUEST_HEADERS, headers);
		} else if (client instanceof PdqV3Consumer) {
			((BindingProvider) client.getPDQSupplierPort()).getRequestContext().put(MessageContext.HTTP_REQUEST_HEADERS, headers);
		} else if (client instanceof PamV3Consumer) {
			((BindingProvider) client.getPEConsumerPort()).getRequestContext().put(MessageContext.HTTP_REQUEST_HEADERS, headers);
		} else if (client instanceof PixV3NotificationConsumer) {
			((BindingProvider) client.getPIXConsumerPort()).getRequestContext().put(MessageContext.HTTP_REQUEST_HEADERS, headers);
		}
	}

}
