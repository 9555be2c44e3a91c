/*
 * Opens HL7 client connections over plain or TLS sockets, sends messages on them and builds
 * patient update messages. Every connection method configures a lower-layer protocol with the
 * given log and logOnExit flag, opens a socket, wraps both with a generic parser in a Connection
 * and activates it before returning. send expects a connection obtained this way. The overloads
 * without log arguments pass a null log and false.
 */
package com.melvitro.hl7.util;

import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.GenericParser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.configuration.hl7.manager.HL7DeviceManager;
import com.spirit.hl7v2.protocol.TmedLowerLayerProtocol;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.client.HL7Client;
import com.melvitro.hl7.socket.HL7ServerSocketFactory;

import java.io.IOException;
import java.net.Socket;

public class FeedClient {

	/**
	 * opens a connection using the socket factory of the given device and network connection
	 * 
	 * @param device HL7 device configuration
	 * @param conn network connection to connect to
	 * @return the opened connection
	 * @throws Exception
	 */
	public static Connection getConnection(HL7Device device, HL7NetworkConnection conn, ArchiveLogMessage log, boolean logOnExit) throws Exception{
		TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
		llp.setLog(log);
		llp.setLogOnExit(logOnExit);

		 // The socket factory is picked from the device and network connection, and the target is
		 // the connection's translated hostname and port.
		 Socket s = HL7SocketFactoryCreator.getFactory(device, conn).createSocket(conn.getHL7HostnameTranslated(), conn.getHL7Port());
		 Connection c = new Connection(new GenericParser(), llp, s);
		 // Activation starts the connection's message handling, so the returned connection can be
		 // passed straight to send.
		 c.activate();
		 return c;
	}

	public static Connection getConnection(String device_name , String host , int port, ArchiveLogMessage log, boolean logOnExit) throws Exception{
		 Socket s = new Socket(host, port);

		TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
		llp.setLog(log);
		llp.setLogOnExit(logOnExit);

		Connection c = new Connection(new GenericParser(), llp, s);
		c.activate();
		return c;
	}

	public static Connection getConnection(String device_name , String host , int port) throws Exception{
		return getConnection(device_name, host, port, null, false);
	}

	public static Connection getSecureConnection(String device_name , String host , int port, ArchiveLogMessage log, boolean logOnExit) throws Exception{
		HL7Device client_device = new HL7DeviceManager().getDeviceForName("SpiritPIXManager");
		// This descriptor only carries the TLS settings into the factory; the socket below still
		// connects to the caller's host and port.
		HL7NetworkConnection client_connection = new HL7NetworkConnection("PixClientConnection", "localhost",0);
		client_connection.setHL7CipherSuite( new String[]{"TLS_RSA_WITH_AES_128_CBC_SHA"} );
		client_connection.setHL7Encrypted(true);

		HL7ServerSocketFactory factory = HL7SocketFactoryCreator.getFactory(client_device, client_connection);

		// create the socket to the host using the encrypted socket factory
		Socket s = factory.createSocket(host, port);

		TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
		llp.setLog(log);
		llp.setLogOnExit(logOnExit);
		GenericParser parser = new GenericParser();

		Connection c = new Connection(parser, llp, s);
		c.activate();
		return c;
	}

	public static Connection getSecureConnection(String device_name , String host , int port) throws Exception{
		return getSecureConnection(device_name, host, port, null, false);
	}

	public static Message send(Connection connection, Message out) throws Exception{
		try {
			Message inbound = connection.getInitiator().sendAndReceive(out);
			return inbound;
		}
		catch (NullPointerException e) {
			throw new IOException("Connection closed.");
		}
	}

	public static Message updateNotificationMessage(PatientID[] ids, String sndAppl, String sndFac, String recAppl, String recFac ) throws Exception{
		
		// The sending and receiving application and facility go into the HL7Client, and an ADT_A31
		// is built for all ids; the message is returned but not sent.
		HL7Client client = new HL7Client(sndAppl, sndFac, recAppl, recFac);
		Message out = client.createADT_A31(ids);
	
		return out;
	} 	
	

	public static void main(String[] args) {
	}

}
