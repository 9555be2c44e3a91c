package com.melvitro.hl7.util;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.parser.PipeParser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.configuration.hl7.manager.HL7DeviceManager;
import com.spirit.hl7v2.protocol.TmedLowerLayerProtocol;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.socket.HL7ServerSocketFactory;
import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.audittrail2.PatientInsert_Send;
import com.melvitro.log.audittrail2.PatientMergeDonor_Send;
import com.melvitro.log.audittrail2.PatientMergeSurvival_Send;
import com.melvitro.log.audittrail2.PatientUpdate_Send;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.General;
import com.melvitro.log.tables.ParticipantObjectIDType;
import com.melvitro.log.util.AuditTrailer;
import com.melvitro.log.util.LogFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Utility Class for Sending PIX Messages
 * 
 */
public class AdtClient {

	
	/**
	 * Getting Connection (server with protocol) for one way sending of ADT Message.
	 * Returns null for http hosts.
	 * @param device
	 * @param conn
	 * @param log
	 * @param logOnExit
	 * @return
	 * @throws Exception
	 */
	public static Connection getConnection(HL7Device device, HL7NetworkConnection conn, ArchiveLogMessage log, boolean logOnExit) throws Exception {
		// no HL7 socket connection for http hosts
		if (conn.getHL7Hostname().startsWith("http"))
			return null;

		TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
		llp.setLog(log);
		llp.setLogOnExit(logOnExit);
		Socket s = HL7SocketFactoryCreator.getFactory(device, conn)
				.createSocket(conn.getHL7HostnameTranslated(), conn.getHL7Port());
		Connection c = new Connection(new GenericParser(), llp, s);
		c.activate();
		return c;
	}

	/**
	 * Getting Connection.
	 * 
	 * @param device_name
	 * @param host
	 * @param port
	 * @param log
	 * @param logOnExit
	 * @return
	 * @throws Exception
	 */
	public static Connection getConnection(String device_name,
			String host, int port, ArchiveLogMessage log, boolean logOnExit)
			throws Exception {
		Socket s = new Socket(host, port);
		TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
		llp.setLog(log);
		llp.setLogOnExit(logOnExit);
		Connection c = new Connection(new GenericParser(), llp, s);
		c.activate();
		return c;
	}

	/**
	 * Getting Connection. Shortcut for {@link AdtClient#getConnection(String, String, int, ArchiveLogMessage, boolean)} 
	 * @param device_name
	 * @param host
	 * @param port
	 * @return
	 * @throws Exception
	 */
	public static Connection getConnection(String device_name,
			String host, int port ) throws Exception {
		return getConnection(device_name, host, port, null, false);
	}
	
	/**
	 * Getting Connection. Shortcut for {@link AdtClient#getConnection(String, String, int, ArchiveLogMessage, boolean)} 
	 * @param host
	 * @param port
	 * @return
	 * @throws Exception
	 */
	public static Connection getConnection(String host, int port )
			throws Exception {
		return getConnection(null, host, port, null, false);
	}
	
	/**
	 * Getting Secure Connection.
	 * 
	 * @param device_name
	 * @param host
	 * @param port
	 * @param log
	 * @param logOnExit
	 * @return
	 * @throws Exception
	 */
	public static Connection getSecureConnection(String device_name,
			String host, int port, ArchiveLogMessage log, boolean logOnExit)
			throws Exception {

		// initialize client secure connection
		HL7Device client_device = new HL7DeviceManager()
				.getDeviceForName("SpiritPIXManager");
		HL7NetworkConnection client_connection = new HL7NetworkConnection(
				"PixClientConnection", "localhost", 0);
		client_connection
				.setHL7CipherSuite(new String[] {
						"TLS_RSA_WITH_AES_128_CBC_SHA" });
		client_connection.setHL7Encrypted(true);
		HL7ServerSocketFactory factory = HL7SocketFactoryCreator
				.getFactory(client_device, client_connection);
		Socket s = factory.createSocket(host, port);
		TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
		llp.setLog(log);
		llp.setLogOnExit(logOnExit);
		Connection c = new Connection(new GenericParser(), llp, s);
		c.activate();
		return c;
	}
	
	/**
	 * Getting Secure Connection. Shortcut for {@link AdtClient#getSecureConnection(String, String, int, ArchiveLogMessage, boolean)} 
	 * @param device_name
	 * @param host
	 * @param port
	 * @return
	 * @throws Exception
	 */
	public static Connection getSecureConnection(String device_name,
			String host, int port)
	throws Exception {
		
		return getSecureConnection(device_name, host, port, null, false);
	}
	
	/**
	 * feeds a new patient into the IHE-Infrastructure (ADT-A01)
	 * 
	 * @param connection
	 * @param rq
	 * @param audit
	 * @param os
	 * @return
	 * @throws AuditTrailException
	 * @throws IOException
	 * @throws LLPException
	 * @throws HL7Exception
	 */
	public static HL7QueryResult feed_A01(Connection connection,
			HL7AdtRequest rq, HL7AuditParameter audit, OutputStream os)
			throws AuditTrailException, IOException, LLPException, HL7Exception {
		Message out = AdtMsgBuilder.build_A01(rq
				.getPixPatient(), rq
				.getSendingApplication(), rq.getSendingFacility(), rq
				.getReceivingApplication(), rq.getReceivingFacility(), rq
				.getUser(), null, rq.getPv1(), rq.getHl7Version());
		return feed(connection, out, rq.getPixPatient(), audit, os, rq.getTimeout());
	}

	/**
	 * transfers a patient to another location within the same facility (ADT-A02)
	 * 
	 * @param connection
	 * @param rq
	 * @param audit
	 * @param os
	 * @return
	 * @throws AuditTrailException
	 * @throws IOException
	 * @throws LLPException
	 * @throws HL7Exception
	 */
	public static HL7QueryResult feed_A02(Connection connection,
			HL7AdtRequest rq, HL7AuditParameter audit, OutputStream os)
			throws AuditTrailException, IOException, LLPException, HL7Exception {
		Message out = AdtMsgBuilder.build_A02(rq
				.getPixPatient(), rq.getSendingApplication(), rq
				.getSendingFacility(), rq.getReceivingApplication(), rq
				.getReceivingFacility(), rq.getUser(), null, rq.getPv1(), rq
				.getHl7Version());
		return feed(connection, out, rq.getPixPatient(), audit, os, rq.getTimeout());
	}

	/**
	 * discharges a patient (ADT-A03)
	 * 
	 * @param connection
	 * @param rq
	 * @param audit
	 * @param os
	 * @return
	 * @throws AuditTrailException
	 * @throws IOException
	 * @throws LLPException
	 * @throws HL7Exception
	 */
	public static HL7QueryResult feed_A03(Connection connection,
			HL7AdtRequest rq, HL7AuditParameter audit, OutputStream os)
			throws AuditTrailException, IOException, LLPException, HL7Exception {
		Message out = AdtMsgBuilder.build_A03(rq
				.getPixPatient(), rq.getSendingApplication(), rq
				.getSendingFacility(), rq.getReceivingApplication(), rq
				.getReceivingFacility(), rq.getUser(), null, rq.getPv1(), rq
				.getHl7Version());
		return feed(connection, out, rq.getPixPatient(), audit, os, rq.getTimeout());
	}
	
	/**
	 * registers an outpatient (ADT-A04)
	 * 
	 * @param connection
	 * @param rq
	 * @param audit
	 * @param os
	 * @return
	 * @throws AuditTrailException
	 * @throws IOException
	 * @throws LLPException
	 * @throws HL7Exception
	 */
	public static HL7QueryResult feed_A04(Connection connection,
			HL7AdtRequest rq, HL7AuditParameter audit, OutputStream os)
			throws AuditTrailException, IOException, LLPException, HL7Exception {
		Message out = AdtMsgBuilder.build_A04(rq.getPixPatient(), rq
				.getSendingApplication(), rq.getSendingFacility(), rq
				.getReceivingApplication(), rq.getReceivingFacility(), rq
				.getUser(), null, rq.getPv1(), rq.getHl7Version());
		return feed(connection, out, rq.getPixPatient(), audit, os, rq.getTimeout());
	}
	
	/**
	 * pre-admits a patient (ADT-A05)
	 * 
	 * @param connection
	 * @param rq
	 * @param audit
	 * @param os
	 * @return
	 * @throws AuditTrailException
	 * @throws IOException
	 * @throws LLPException
	 * @throws HL7Exception
	 */
	public static HL7QueryResult feed_A05(Connection connection, HL7AdtRequest rq, HL7AuditParameter audit, OutputStream os)
			throws AuditTrailException, IOException, LLPException, HL7Exception {
		Message out = AdtMsgBuilder.build_A05(rq.getPixPatient(), rq.getSendingApplication(), rq.getSendingFacility(), rq
				.getReceivingApplication(), rq.getReceivingFacility(), rq.getUser(), null, rq.getPv1(), rq.getHl7Version());
		return feed(connection, out, rq.getPixPatient(), audit, os, rq.getTimeout());
	}
	
	/**
	 * changes an outpatient to an inpatient (ADT-A06)
	 * 
	 * @param connection
	 * @param rq
	 * @param audit
	 * @param os
	 * @return
	 * @throws AuditTrailException
	 * @throws IOException
	 * @throws LLPException
	 * @throws HL7Exception
	 */
	public static HL7QueryResult feed_A06(Connection connection,
			HL7AdtRequest rq, HL7AuditParameter audit, OutputStream os)
			throws AuditTrailException, IOException, LLPException, HL7Exception {
		Message out = AdtMsgBuilder.build_A06(rq.getPixPatient(), rq
				.getSendingApplication(), rq.getSendingFacility(), rq
				.getReceivingApplication(), rq.getReceivingFacility(), rq
				.getUser(), null, rq.getPv1(), rq.getHl7Version());
		return feed(connection, out, rq.getPixPatient(), audit, os, rq.getTimeout());
	}
	
	/**
	 * changes an inpatient to an outpatient (ADT-A07)
	 * 
	 * @param connection
	 * @param rq
	 * @param audit
	 * @param os
	 * @return
	 * @throws AuditTrailException
	 * @throws IOException
	 * @throws LLPException
	 * @throws HL7Exception
	 */
	public static HL7QueryResult feed_A07(Connection connection,
			HL7AdtRequest rq, HL7AuditParameter audit, OutputStream os)
			throws AuditTrailException, IOException, LLPException, HL7Exception {
		Message out = AdtMsgBuilder.build_A07(rq.getPixPatient(), rq
				.getSendingApplication(), rq.getSendingFacility(), rq
				.getReceivingApplication(), rq.getReceivingFacility(), rq
				.getUser(), null, rq.getPv1(), rq.getHl7Version());
		return feed(connection, out, rq.getPixPatient(), audit, os, rq.getTimeout());
	}
	
	/**
	 * updates the patient information in the IHE-Infrastructure (ADT-A08)
	 * 
	 * @param connection
	 * @param rq
	 * @param audit
	 * @param os
	 * @return
	 * @throws AuditTrailException
	 * @throws IOException
	 * @throws LLPException
	 * @throws HL7Exception
	 */
	public static HL7QueryResult update_A08(Connection connection,
			HL7AdtRequest rq, HL7AuditParameter audit, OutputStream os)
			throws AuditTrailException, IOException, LLPException, HL7Exception {
		Message out = AdtMsgBuilder.build_A08(rq
				.getPixPatient(), rq
				.getSendingApplication(), rq.getSendingFacility(), rq
				.getReceivingApplication(), rq.getReceivingFacility(), rq
				.getUser(), null, rq.getPv1(), rq.getHl7Version());
		return update(connection, out, rq.getPixPatient(), audit, os, rq.getTimeout());
	}
	
	/**
	 * cancels a transfer (ADT-A12)
	 * 
	 * @param connection
	 * @param rq
	 * @param audit
	 * @param os
	 * @return
	 * @throws AuditTrailException
	 * @throws IOException
	 * @throws LLPException
	 * @throws HL7Exception
	 */
	public static HL7QueryResult feed_A12(Connection connection,
			HL7AdtRequest rq, HL7AuditParameter audit, OutputStream os)
			throws AuditTrailException, IOException, LLPException, HL7Exception {
		Message out = AdtMsgBuilder.build_A12(rq
				.getPixPatient(), rq
				.getSendingApplication(), rq.getSendingFacility(), rq
				.getReceivingApplication(), rq.getReceivingFacility(), rq
				.getUser(), null, rq.getPv1(), rq.getHl7Version());
		return feed(connection, out, rq.getPixPatient(), audit, os, rq.getTimeout());
	}
	
	/**
	 * cancels a discharge (ADT-A13)
	 * 
	 * @param connection
	 * @param rq
	 * @param audit
	 * @param os
	 * @return
	 * @throws AuditTrailException
	 * @throws IOException
	 * @throws LLPException
	 * @throws HL7Exception
	 */
	public static HL7QueryResult feed_A13(Connection connection,
			HL7AdtRequest rq, HL7AuditParameter audit, OutputStream os)
			throws AuditTrailException, IOException, LLPException, HL7Exception {
		Message out = AdtMsgBuilder.build_A13(rq
				.getPixPatient(), rq
				.getSendingApplication(), rq.getSendingFacility(), rq
				.getReceivingApplication(), rq.getReceivingFacility(), rq
				.getUser(), null, rq.getPv1(), rq.getHl7Version());
		return feed(connection, out, rq.getPixPatient(), audit, os, rq.getTimeout());
	}
	
	/**
	 * merges two patients within the IHE-Infrastructure (ADT-A40)
	 * 
	 * @param connection
	 * @param rq
	 * @param audit
	 * @param os
	 * @return
	 * @throws AuditTrailException
	 * @throws IOException
	 * @throws LLPException
	 * @throws HL7Exception
	 */
	public static HL7QueryResult merge_A40(Connection connection,
			HL7AdtRequest rq, HL7AuditParameter audit, OutputStream os)
			throws AuditTrailException, IOException, LLPException, HL7Exception {
		Message out = AdtMsgBuilder.build_A40(rq
				.getPixPatient(), rq
				.getMergePatient(), rq
				.getSendingApplication(), rq.getSendingFacility(), rq
				.getReceivingApplication(), rq.getReceivingFacility(), rq
				.getUser(), null, rq.getPv1(), rq.getHl7Version());

		return merge(connection, out, rq.getPixPatient(), rq.getMergePatient(), audit, os, rq.getTimeout());
	}

	/**
	 * private feed method to send ADT-Message
	 * 
	 * @param connection
	 * @param out
	 * @param pixPat
	 * @param audit
	 * @param os
	 * @param timeout
	 * @return
	 * @throws AuditTrailException
	 * @throws HL7Exception
	 * @throws IOException
	 */
	private static HL7QueryResult feed(Connection connection, Message out,
			PixPatientDto pixPat, HL7AuditParameter audit, OutputStream os, int timeout)
			throws AuditTrailException, HL7Exception, IOException {
		HL7QueryResult result = new HL7QueryResult();
		Exception error = null;
		PrintStream print = os != null ? new PrintStream(os) : null;
		PipeParser parser = new PipeParser();
		long millis = System.currentTimeMillis();

		try {
			if (print != null)
				print.println("\nAdtClient.feed start.");
			result.setMsgOut(out);
			Message in;
			try {
				if (timeout > 0)
					connection.getInitiator().setTimeoutMillis(timeout);
				in = connection.getInitiator().sendAndReceive(out);
			} catch (NullPointerException e) {
				throw new IOException("Please open a Connection.");
			}
			result.setMsgIn(in);
			connection.close();
			if (print != null)
				print.println("\nAdtClient.feed sent:");
			if (print != null) {
				print.println(parser.encode(result.getMsgOut()));
			}
			if (print != null)
				print.println("\nAdtClient.feed received:");
			if (print != null)
				print.println(parser.encode(result.getMsgIn()));

		} catch (IOException e) {
			error = e;
			HL7Exception eb = new HL7Exception(e.getMessage());
			eb.setStackTrace(e.getStackTrace());
			error = eb;
			throw eb;
		} catch (LLPException e) {
			error = e;
			HL7Exception eb = new HL7Exception(e.getMessage());
			eb.setStackTrace(e.getStackTrace());
			error = eb;
			throw eb;
		} catch (HL7Exception e) {
			error = e;
			throw e;
		} catch (Throwable e) {
			HL7Exception eb = new HL7Exception(e.getMessage());
			eb.setStackTrace(e.getStackTrace());
			error = eb;
			throw eb;
		} finally {
			if (audit != null) {
				// LOGGING
				AuditTrailer trailer = LogFactory.getAuditTrailer(
						"AdtClient", "SpiritSyslog", audit
								.getAuditRepositoryHost(), audit
								.getAuditRepositoryPort());

				AuditMessage2 auditMessage = new PatientInsert_Send(
						// event
						error == null ? General.EventOutcomeIndicator.SUCCESS.getCode()
								: General.EventOutcomeIndicator.SERIOUSFAILURE.getCode(),

						// audit
						audit.getAuditSourceID(),
						audit.getAuditEnterpriseSiteID() != null ? audit
								.getAuditEnterpriseSiteID() : "Example Vendor Ltd",
						AuditSourceType.IHE_PID_SOURCE,

						// ActiveParticipant 1, Server
						new ActiveParticipant(audit.getSendingFacility()
								+ "|" + audit.getSendingApplication(),
								"Sending Facility|Sending Application",
								null, "unknown", "2"),

						// ActiveParticipant 2, Client
						new ActiveParticipant(audit.getReceivingFacility()
								+ "|" + audit.getReceivingApplication(),
								"Receiving Facility|Receiving Application",
								null, InetAddress.getLocalHost()
										.getHostAddress(), "2"),

						// Local User
						audit.getSendingUsername() == null ? null
								: new ActiveParticipant(audit
										.getSendingUsername(),
										"User ID"),

						// Patient
						pixPat.getPix() != null && pixPat.getPix().size() > 0 ? new ParticipantObject(
								new PatientID().fromPixDto((PixDto) pixPat.getPix()
										.get(0)).toHL7String(), pixPat
										.getFamilyName()
										+ "^" + pixPat.getGivenName(), null,
								null, null)
								: null,

						// One participation object
						ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED,
						null);

				// log audit
				trailer.sendAuditMessage(auditMessage);

				if (print != null)
					print.println("\nAdtClient.audit: sent to "
							+ audit.getAuditRepositoryHost() + ":"
							+ audit.getAuditRepositoryPort());

			}
			if (print != null)
				print.println("\nAdtClient.feed end in:"
						+ (System.currentTimeMillis() - millis));
		}

		return result;
	}
	
	
	/**
	 * private merge method to send ADT-Message
	 * 
	 * @param connection
	 * @param out
	 * @param pixPat
	 * @param mergePat
	 * @param audit
	 * @param os
	 * @param timeout
	 * @return
	 * @throws AuditTrailException
	 * @throws HL7Exception
	 * @throws IOException
	 */
	private static HL7QueryResult merge(Connection connection, Message out,
			PixPatientDto pixPat, PixPatientDto mergePat, HL7AuditParameter audit, OutputStream os, int timeout)
			throws AuditTrailException, HL7Exception, IOException {
		HL7QueryResult result = new HL7QueryResult();
		Exception error = null;
		PrintStream print = os != null ? new PrintStream(os) : null;
		PipeParser parser = new PipeParser();
		long millis = System.currentTimeMillis();

		try {
			if (print != null)
				print.println("\nAdtClient.merge start.");
			result.setMsgOut(out);
			Message in;
			try {
				if (timeout > 0)
					connection.getInitiator().setTimeoutMillis(timeout);
				in = connection.getInitiator().sendAndReceive(out);
			} catch (NullPointerException e) {
				throw new IOException("Please open a Connection.");
			}
			result.setMsgIn(in);
			connection.close();
			if (print != null)
				print.println("\nAdtClient.merge sent:");
			if (print != null) {
				print.println(parser.encode(result.getMsgOut()));
			}
			if (print != null)
				print.println("\nAdtClient.merge received:");
			if (print != null)
				print.println(parser.encode(result.getMsgIn()));

		} catch (IOException e) {
			error = e;
			HL7Exception eb = new HL7Exception(e.getMessage());
			eb.setStackTrace(e.getStackTrace());
			error = eb;
			throw eb;
		} catch (LLPException e) {
			error = e;
			HL7Exception eb = new HL7Exception(e.getMessage());
			eb.setStackTrace(e.getStackTrace());
			error = eb;
			throw eb;
		} catch (HL7Exception e) {
			error = e;
			throw e;
		} catch (Throwable e) {
			HL7Exception eb = new HL7Exception(e.getMessage());
			eb.setStackTrace(e.getStackTrace());
			error = eb;
			throw eb;
		} finally {
			if (audit != null) {
				// LOGGING
				AuditTrailer trailer = LogFactory.getAuditTrailer(
						"AdtClient", "SpiritSyslog", audit
								.getAuditRepositoryHost(), audit
								.getAuditRepositoryPort());

				// Survival
				
				AuditMessage2 auditMessageSurvival = new PatientMergeSurvival_Send(
						// event
						error == null ? General.EventOutcomeIndicator.SUCCESS.getCode()
								: General.EventOutcomeIndicator.SERIOUSFAILURE.getCode(),

						// audit
						audit.getAuditSourceID(),
						audit.getAuditEnterpriseSiteID() != null ? audit
								.getAuditEnterpriseSiteID() : "Example Vendor Ltd",
						AuditSourceType.IHE_PID_SOURCE,

						// ActiveParticipant 1, Server
						new ActiveParticipant(audit.getSendingFacility()
								+ "|" + audit.getSendingApplication(),
								"Sending Facility|Sending Application",
								null, "unknown", "2"),

						// ActiveParticipant 2, Client
						new ActiveParticipant(audit.getReceivingFacility()
								+ "|" + audit.getReceivingApplication(),
								"Receiving Facility|Receiving Application",
								null, InetAddress.getLocalHost()
										.getHostAddress(), "2"),

						// Local User
						audit.getSendingUsername() == null ? null
								: new ActiveParticipant(audit
										.getSendingUsername(),
										"User ID"),

						// Patient
						pixPat.getPix() != null && pixPat.getPix().size() > 0 ? new ParticipantObject(
								new PatientID().fromPixDto((PixDto) pixPat.getPix()
										.get(0)).toHL7String(), pixPat
										.getFamilyName()
										+ "^" + pixPat.getGivenName(), null,
								null, null)
								: null,

						// Patient Donor (not set here)
								null,
						
						// One participation object
						ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED,
						null);

				// log audit
				trailer.sendAuditMessage(auditMessageSurvival);

				if (print != null)
					print.println("\nAdtClient.audit (Survival): sent to "
							+ audit.getAuditRepositoryHost() + ":"
							+ audit.getAuditRepositoryPort());

				// Donor
				
				AuditMessage2 auditMessageDonor = new PatientMergeDonor_Send(
						// event
						error == null ? General.EventOutcomeIndicator.SUCCESS.getCode()
								: General.EventOutcomeIndicator.SERIOUSFAILURE.getCode(),

						// audit
						audit.getAuditSourceID(),
						audit.getAuditEnterpriseSiteID() != null ? audit
								.getAuditEnterpriseSiteID() : "Example Vendor Ltd",
						AuditSourceType.IHE_PID_SOURCE,

						// ActiveParticipant 1, Server
						new ActiveParticipant(audit.getSendingFacility()
								+ "|" + audit.getSendingApplication(),
								"Sending Facility|Sending Application",
								null, "unknown", "2"),

						// ActiveParticipant 2, Client
						new ActiveParticipant(audit.getReceivingFacility()
								+ "|" + audit.getReceivingApplication(),
								"Receiving Facility|Receiving Application",
								null, InetAddress.getLocalHost()
										.getHostAddress(), "2"),

						// Local User
						audit.getSendingUsername() == null ? null
								: new ActiveParticipant(audit
										.getSendingUsername(),
										"User ID"),

						// Patient Donor
						mergePat.getPix() != null && mergePat.getPix().size() > 0 ? new ParticipantObject(
								new PatientID().fromPixDto((PixDto) mergePat.getPix()
										.get(0)).toHL7String(), mergePat
										.getFamilyName()
										+ "^" + mergePat.getGivenName(), null,
								null, null)
								: null,
						// One participation object
						ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED,						
						null);



				// log audit
				trailer.sendAuditMessage(auditMessageDonor);

				if (print != null)
					print.println("\nAdtClient.audit (Donor): sent to "
							+ audit.getAuditRepositoryHost() + ":"
							+ audit.getAuditRepositoryPort());

			}
			if (print != null)
				print.println("\nAdtClient.merge end in:"
						+ (System.currentTimeMillis() - millis));
		}

		return result;
	}
	
	/**
	 * private update method to send ADT-Message
	 * 
	 * @param connection
	 * @param out
	 * @param pixPat
	 * @param audit
	 * @param os
	 * @param timeout
	 * @return
	 * @throws AuditTrailException
	 * @throws HL7Exception
	 * @throws IOException
	 */
	private static HL7QueryResult update(Connection connection, Message out,
			PixPatientDto pixPat, HL7AuditParameter audit, OutputStream os, int timeout)
			throws AuditTrailException, HL7Exception, IOException {
		HL7QueryResult result = new HL7QueryResult();
		Exception error = null;
		PrintStream print = os != null ? new PrintStream(os) : null;
		PipeParser parser = new PipeParser();
		long millis = System.currentTimeMillis();

		try {
			if (print != null)
				print.println("\nAdtClient.update start.");
			result.setMsgOut(out);
			Message in;
			try {
				if (timeout > 0)
					connection.getInitiator().setTimeoutMillis(timeout);
				in = connection.getInitiator().sendAndReceive(out);
			} catch (NullPointerException e) {
				throw new IOException("Please open a Connection.");
			}
			result.setMsgIn(in);
			connection.close();
			if (print != null)
				print.println("\nAdtClient.update sent:");
			if (print != null) {
				print.println(parser.encode(result.getMsgOut()));
			}
			if (print != null)
				print.println("\nAdtClient.update received:");
			if (print != null)
				print.println(parser.encode(result.getMsgIn()));

		} catch (IOException e) {
			error = e;
			HL7Exception eb = new HL7Exception(e.getMessage());
			eb.setStackTrace(e.getStackTrace());
			error = eb;
			throw eb;
		} catch (LLPException e) {
			error = e;
			HL7Exception eb = new HL7Exception(e.getMessage());
			eb.setStackTrace(e.getStackTrace());
			error = eb;
			throw eb;
		} catch (HL7Exception e) {
			error = e;
			throw e;
		} catch (Throwable e) {
			HL7Exception eb = new HL7Exception(e.getMessage());
			eb.setStackTrace(e.getStackTrace());
			error = eb;
			throw eb;
		} finally {
			if (audit != null) {
				// LOGGING
				AuditTrailer trailer = LogFactory.getAuditTrailer(
						"AdtClient", "SpiritSyslog", audit
								.getAuditRepositoryHost(), audit
								.getAuditRepositoryPort());

				AuditMessage2 auditMessage = new PatientUpdate_Send(
						// event
						error == null ? General.EventOutcomeIndicator.SUCCESS.getCode()
								: General.EventOutcomeIndicator.SERIOUSFAILURE.getCode(),

						// audit
						audit.getAuditSourceID(),
						audit.getAuditEnterpriseSiteID() != null ? audit
								.getAuditEnterpriseSiteID() : "Example Vendor Ltd",
						AuditSourceType.IHE_PID_SOURCE,

						// ActiveParticipant 1, Server
						new ActiveParticipant(audit.getSendingFacility()
								+ "|" + audit.getSendingApplication(),
								"Sending Facility|Sending Application",
								null, "unknown", "2"),

						// ActiveParticipant 2, Client
						new ActiveParticipant(audit.getReceivingFacility()
								+ "|" + audit.getReceivingApplication(),
								"Receiving Facility|Receiving Application",
								null, InetAddress.getLocalHost()
										.getHostAddress(), "2"),

						// Local User
						audit.getSendingUsername() == null ? null
								: new ActiveParticipant(audit
										.getSendingUsername(),
										"User ID"),

						// Patient
						pixPat.getPix() != null && pixPat.getPix().size() > 0 ? new ParticipantObject(
								new PatientID().fromPixDto((PixDto) pixPat.getPix()
										.get(0)).toHL7String(), pixPat
										.getFamilyName()
										+ "^" + pixPat.getGivenName(), null,
								null, null)
								: null,

						null,
						// One participation object
						ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED,
						null);

				// log audit
				trailer.sendAuditMessage(auditMessage);

				if (print != null)
					print.println("\nAdtClient.audit: sent to "
							+ audit.getAuditRepositoryHost() + ":"
							+ audit.getAuditRepositoryPort());

			}
			if (print != null)
				print.println("\nAdtClient.update end in:"
						+ (System.currentTimeMillis() - millis));
		}

		return result;
	}
}
