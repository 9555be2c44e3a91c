/*
 * Runs an HL7 listener for one configured device: it opens a server socket, accepts clients and
 * wraps each socket in a Connection whose responder dispatches incoming messages through one
 * shared MessageTypeRouter. start() sets the running flag and then launches two threads: run(),
 * which accepts sockets, and ConnectionCleaner, which drops closed connections every 500 ms. Both
 * threads loop on that flag. stop() clears the flag, closes every tracked connection and closes
 * the server socket, which ends a blocked accept. Handlers should be registered through
 * registerApplication, because every connection shares the same router.
 */
package com.melvitro.hl7.server;

import ca.uhn.hl7v2.app.Application;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.app.MessageTypeRouter;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.parser.Parser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v2.protocol.TmedLowerLayerProtocol;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoGroupUtil;
import com.melvitro.dto.creator.DtoCreatorFacPIX;
import com.melvitro.hl7.command.SendAuditTrail;
import com.melvitro.hl7.socket.HL7ServerSocketFactory;
import com.melvitro.hl7.util.HL7SocketFactoryCreator;
import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.audittrail2.ApplicationStart;
import com.melvitro.log.base.Action;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.LogEvent;
import com.melvitro.log.tables.General;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;
import java.util.logging.Level;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public class HL7Server implements Runnable {

	/**
	 * These fields are static, so every HL7Server instance shares them. Each accepted socket
	 * replaces both, and the SSL handshake listener reads whichever values are current when it
	 * runs.
	 */
	private static ArchiveLogMessage log_read = null;
	private static ArchiveLogMessage log_write = null;

	private AuditLogger logger;

	private ServerSocket ss = null;
	/**
	 * A single router is shared by every accepted connection, so one registration covers all
	 * clients.
	 */
	private MessageTypeRouter router;
	/**
	 * Holds only Connection objects; run() adds to it and ConnectionCleaner removes closed entries
	 * while synchronized on this server.
	 */
	private Vector connections; // of Connection
	private boolean keepRunning;
	protected Parser parser;
	private String[] tlsCipherSuites = null;

	HL7Device device = null;
	HL7NetworkConnection connection = null;
	CodedEntry sourceType = null;

	/**
	 * Stays true until the first socket is accepted; while it is true, an accept-loop error stops
	 * the whole server instead of only being logged.
	 */
	private boolean startup = true;

	public HL7Server(HL7Device deviceP, HL7NetworkConnection connectionP,
			CodedEntry sourceTypeP) {
		device = deviceP;
		connection = connectionP;
		sourceType = sourceTypeP;
		this.connections = new Vector();
		this.parser = new GenericParser();
		this.router = new MessageTypeRouter();
	}

	protected boolean keepRunning() {
		return this.keepRunning;
	}

	protected boolean justStartup() {
		return this.startup;
	}

	/**
	 * Called at the start of run(), so the audit logger exists only after the server thread has
	 * begun; calling stop() earlier would fail on a null logger if a server socket were open.
	 */
	private void init() throws Exception {
		this.logger = LogFactory.getAuditLogger(device.getHL7DeviceName());
		DtoGroupUtil.init(new DtoCreatorFacPIX());
		this.startup = true;
	}

	/**
	 * Registers an hl7Handler event listener for the given message type and
	 * trigger event.
	 */
	public synchronized void registerApplication(String messageType,
			String triggerEvent, Application handler) {
		this.router.registerApplication(messageType, triggerEvent, handler);
	}

	private synchronized void discardConnection(Connection c) {
		this.connections.remove(c);
	}

	/**
	 * Blocks until a tracked connection's remote host address equals IP, polling every 100 ms; it
	 * never returns null and swallows interruptions, so a client that never connects keeps the
	 * caller waiting forever.
	 */
	public Connection getRemoteConnection(String IP) {
		Connection conn = null;
		while (conn == null) {
			int c = 0;

			synchronized (this) {
				while (conn == null && c < this.connections.size()) {
					Connection nextConn = (Connection) this.connections.get(c);
					if (nextConn.getRemoteAddress().getHostAddress()
							.equals(IP)) {
						conn = nextConn;
					}
					c++;
				}
			}

			if (conn == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}

		return conn;
	}

	/**
	 * Returns the live Vector rather than a copy; callers that iterate it should synchronize on
	 * this server as ConnectionCleaner does.
	 */
	public synchronized Vector getRemoteConnections() {
		return connections;
	}

	/**
	 * Waits for socket connections and creates the HL7 server
	 */
	public void run() {
		try {
			this.init();

			HL7ServerSocketFactory factory = HL7SocketFactoryCreator
					.getFactory(device, connection);
			// Any failure creating the factory or binding the port escapes to the outer catch,
			// gets logged as a warning, and the finally block stops the server.
			ss = factory.createServerSocket(connection.getHL7Port(),
					connection.getHL7HostnameTranslated());

			ArchiveLogMessage log_start = new ArchiveLogMessage(new Action(
					"HL7 START"), "HL7 Server Startup", this.logger);
			log_start.addInfo("HL7 Server started on port "
					+ ss.getLocalPort());
			// A failed audit trail only prints a message; the startup log is still written in
			// finally, and the server keeps running.
			try {
				AuditMessage2 audit = new ApplicationStart(
						General.EventOutcomeIndicator.SUCCESS.getCode(),
						device.getHL7DeviceName(),
						"Acme Health Systems",
						sourceType,
						new ActiveParticipant(System
								.getProperty("user.name"), null, System
								.getProperty("os.name"), Inet4Address
								.getLocalHost().getHostAddress(), "2"), null,
						null, null);

				new SendAuditTrail(audit, device, log_start).execute();
			} catch (AuditTrailException e1) {
				System.out.println("could not send AuditTrail!!");
			} finally {
				log_start.log();
			}

			while (this.keepRunning()) {
				try {
					Socket newSocket = ss.accept();
					// The read timeout comes from a system property; if the value does not parse,
					// the loop catch handles the NumberFormatException, and on the very first
					// socket that stops the server.
					int timeout = getSoTimeout();
					newSocket.setSoTimeout(timeout);
					// Set only after the timeout is applied, so a failure on the first accept or
					// its timeout still counts as a startup error.
					this.startup = false;
					log_read = new ArchiveLogMessage(new Action("HL7 SERVER"),
							"Receiving from:"
									+ ((InetSocketAddress) newSocket
											.getRemoteSocketAddress())
											.getHostName(), this.logger);
					log_read.addInfo("Socket.setSoTimeout TO :" + timeout);
					log_write = new ArchiveLogMessage(new Action("HL7 SERVER"),
							"Sending to:"
									+ ((InetSocketAddress) newSocket
											.getRemoteSocketAddress())
											.getHostName(), this.logger);

					System.out.println("NEW SOCKET:" + newSocket.getClass());
					System.out.println("INSTANCE OF SSLSOCKET:"
							+ (newSocket instanceof SSLSocket));

					if (newSocket instanceof SSLSocket) {
						SSLSocket s = (SSLSocket) newSocket;

						// Logs session details and marks both log messages as SSL
						s.addHandshakeCompletedListener(new HandshakeCompletedListener() {

							public void handshakeCompleted(
									HandshakeCompletedEvent event) {
								StringBuffer buffer = new StringBuffer();
								buffer.append("Handshake finished!\n");
								buffer.append("CipherSuite:"
										+ event.getCipherSuite() + "\n");
								buffer.append("SessionId "
										+ event.getSession() + "\n");
								buffer.append("Protocol "
										+ event.getSession().getProtocol()
										+ "\n");
								// If the peer is unverified, getPeerCertificates throws; the local
								// certificates already listed are kept, and logging continues with
								// PeerHost.
								try {
									for (int i = 0; i < event
											.getLocalCertificates().length; i++) {
										buffer.append("LocalCertificate (" + i
												+ "):"
												+ event.getLocalCertificates()[i]
														.toString() + "\n");
									}

									for (int i = 0; i < event
											.getPeerCertificates().length; i++) {
										buffer.append("PeerCertificate (" + i
												+ "):"
												+ event.getPeerCertificates()[i]
														.toString() + "\n");
									}

								} catch (SSLPeerUnverifiedException e) {
								}

								buffer.append("PeerHost "
										+ event.getSession().getPeerHost()
										+ "\n");

								log_read.setSubject(log_read.getSubject()
										+ " (SSL)");
								log_write.setSubject(log_write.getSubject()
										+ " (SSL)");

								log_read.addFine(buffer.toString());
							}

						});
					}

					// A new protocol object is created for each socket so that it carries this
					// socket's own read and write log messages.
					TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
					llp.setLogOnRead(log_read);
					llp.setLogOnWrite(log_write);
					llp.setLogOnExit(true);

					Connection conn = new Connection(parser, llp, newSocket);

					// The responder hands each parsed message to the shared router, which chooses
					// the handler by message type and trigger event.
					conn.getResponder().registerApplication(router);
					conn.activate();
					// The connection is tracked only after activation succeeds; if an earlier step
					// throws, the socket is never added.
					this.connections.add(conn);
				} catch (InterruptedIOException e) {
					// Do nothing
				} catch (Exception e) {
					// A SocketException after stop() has closed the socket means a normal
					// shutdown. Any other error before the first accept stops the server and logs
					// it as SEVERE. Later errors are logged as warnings only while running, and
					// the loop keeps accepting. An InterruptedIOException, such as
					// SocketTimeoutException, is ignored by the catch above.
					if (e instanceof SocketException && !this.keepRunning()
							&& ss.isClosed()) {
						// stopped
						System.out
								.println("An HL7 ServerSocket.accept was stopped.");
					} else if (this.justStartup()) {
						this.stop();
						LogEvent event = new LogEvent(Level.SEVERE,
								new Action("HL7 SERVER"),
								"Error on startup.",
								device.getHL7DeviceName(),
								getClass().getName(), "run");
						event.setThrown(e);
						this.logger.log(event);
					} else if (this.keepRunning()) {
						LogEvent event = new LogEvent(Level.WARNING,
								new Action("HL7 SERVER"),
								"Error on method run()",
								device.getHL7DeviceName(),
								getClass().getName(), "run");
						event.setThrown(e);
						this.logger.log(event);
					}
				}
			}
			System.out.println("An HL7 ServerSocket.accept: exit while");
		} catch (Exception e) {
			LogEvent event = new LogEvent(Level.WARNING,
					new Action("HL7 SERVER"),
					"Error on method run()", device.getHL7DeviceName(),
					getClass().getName(), "run");
			event.setThrown(e);
			this.logger.log(event);
		} finally {
			// Runs on every exit path; because stop() closes the socket only if it is still open,
			// a stop already made for a startup error does not log a second stop message.
			this.stop();
		}
	}

	/**
	 * Read on every accept, so changing the property affects later sockets; the default is 60000
	 * ms.
	 */
	private int getSoTimeout() {
		String s = System.getProperty("com.spirit.HL7V2.SoTimeout", "60000");

		return Integer.parseInt(s);
	}

	/**
	 * Starts the receiver on its own thread.
	 */
	public void start() {
		Thread thd = new Thread(this);
		// The flag is set before either thread starts, so their loops see it as true at once.
		this.keepRunning = true;
		thd.start();

		Thread cleaner = new Thread(new ConnectionCleaner(this));
		cleaner.start();
	}

	/**
	 * Stops the receiver.
	 */
	public void stop() {
		try {
			// Cleared first so that the accept loop treats the SocketException caused by closing
			// the socket as a normal stop.
			this.keepRunning = false;

			for (int i = 0; i < this.connections.size(); i++) {
				((Connection) this.connections.get(i)).close();
			}

			if (this.ss != null && !this.ss.isClosed()) {
				this.ss.close();

				this.logger.log(new LogEvent(Level.INFO, new Action("HL7 STOP"),
						"HL7 Server stopped on port " + this.ss.getLocalPort(),
						device.getHL7DeviceName(), getClass().getName(), null,
						"stop", String.valueOf(Thread.currentThread().getId()),
						String.valueOf(Thread.currentThread().getId())));
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Polls every 500 ms while the server runs; the service field holds the same object as
	 * HL7Server.this.
	 */
	private class ConnectionCleaner implements Runnable {
		HL7Server service;

		public ConnectionCleaner(HL7Server service) {
			this.service = service;
		}

		public void run() {
			while (HL7Server.this.keepRunning()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				// Locks the same monitor as registerApplication and getRemoteConnection, so
				// removals do not interleave with their scans.
				synchronized (service) {
					Vector vec = service.getRemoteConnections();
					for (int i = 0; i < vec.size(); i++) {
						Connection conn = (Connection) vec.get(i);
						if (!conn.isOpen()) {
							System.out.println(
									"#jdoe# remove Hl7 Connection from RemoteConnections 'NOT OPEN' !!!!! Connection.size : "
											+ vec.size());
							// Decrementing i re-checks the slot that the removal shifted down.
							// With three entries and index 1 closed, the former index 2 is
							// examined next at index 1.
							vec.remove(i--);
						}
					}
				}
			}
		}
	}

	/**
	 * @return String[] the tlsCipherSuites
	 */
	public String[] getTlsCipherSuites() {
		return tlsCipherSuites;
	}

	/**
	 * @param tlsCipherSuites
	 *            the tlsCipherSuites to set
	 */
	public void setTlsCipherSuites(String[] tlsCipherSuites) {
		this.tlsCipherSuites = tlsCipherSuites;
	}

	/**
	 * Returns true as soon as start() runs, even before the server socket is bound.
	 */
	public boolean isRunning() {
		return keepRunning;

	}
}
