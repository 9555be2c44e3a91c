/*
 * Builds HL7 v2 PIX queries (QBP^Q23), sends them and returns the outbound and inbound messages
 * together in an HL7QueryResult. The getConnection and getSecureConnection factories open a
 * socket, wrap it with the custom lower layer protocol and a GenericParser, and activate it.
 * queryv2 then sends one message over that Connection and closes it, so a Connection serves a
 * single query. The request-based query wraps queryv2, can print the exchange to a stream, and
 * always sends an audit message when audit parameters are given. queryV2V3 sends through Hl7Send
 * using a connection config, and queryforDomain picks from the reply the identifier that belongs
 * to a wanted domain.
 */
package com.melvitro.hl7.util;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Type;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.parser.PipeParser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.configuration.hl7.manager.HL7DeviceManager;
import com.spirit.hl7v2.protocol.TmedLowerLayerProtocol;
import com.spirit.hl7v3.clients.HL7ClientException;
import com.spirit.hl7v3.ws.common.PRPAIN201309UV02;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.archive.log.transaction.TransactionTimerSwap;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.hl7.client.HL7Client;
import com.melvitro.hl7.command.GetMSH10MessageControlID;
import com.melvitro.hl7.command.GetQPDForPrinting;
import com.melvitro.hl7.socket.HL7ServerSocketFactory;
import com.melvitro.hl7.util.forwardQ.Hl7Send;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;
import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.audittrail2.PatientQueryPIX;
import com.melvitro.log.base.Action;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.General;
import com.melvitro.log.tables.ParticipantObjectIDType;
import com.melvitro.log.util.AuditTrailer;
import com.melvitro.log.util.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;

import javax.xml.bind.JAXBException;

import org.w3c.dom.Document;

/**
 * Class PixClient sends a QBP^Q23 message to the PIXManager,
 * retrieves the result and sends an audit record.
 */
public class PixClient {

    private static String namespace = "urn:ihe:iti:pixv3:2007";
    private static String serviceName = "PIXManager_Service";


    /**
     * Gets an <code>Connection</code> for the configured device and
     * network connection. Returns null for http hosts.
     *
     * @param device
     * @param conn
     * @param log
     * @param logOnExit
     * @throws java.lang.Exception
     * @return a <code>Connection</code> value
     */
    public static Connection getConnection(HL7Device device,
        HL7NetworkConnection conn, ArchiveLogMessage log, boolean logOnExit)
                throws Exception {
        // Hosts starting with "http" get no socket and the method returns null. Passing that null
        // to queryv2 ends in the "Please open a Connection." IOException.
        if (conn.getHL7Hostname().startsWith("http")) {
            return null;
        } else {
            // Each factory sets up its protocol this way, passing on the optional log and the
            // logOnExit flag.
            TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
            llp.setLog(log);
            llp.setLogOnExit(logOnExit);

            // The socket factory is picked from the device and connection config, so whether the
            // link is encrypted follows that config. It connects to the translated hostname, not
            // to the raw name used in the http check above.
            Socket s = HL7SocketFactoryCreator.getFactory(device, conn).
                    createSocket(conn.getHL7HostnameTranslated(),
                            conn.getHL7Port());
            // activate must run before the Connection's initiator is used to send and await
            // replies.
            Connection connection = new Connection(new GenericParser(), llp, s);
            connection.activate();
            return connection;
        }
    }


    /**
     * Gets an <code>Connection</code> to the given host and port.
     *
     * @param device_name
     * @param host
     * @param port
     * @param log
     * @param logOnExit
     * @throws java.lang.Exception
     * @return a <code>Connection</code> value
     */
    public static Connection getConnection(String device_name,
        String host, int port, ArchiveLogMessage log, boolean logOnExit)
                throws Exception {

        // This is a plain, unencrypted socket, and device_name plays no part in opening it.
        Socket s = new Socket(host, port);
        TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
        llp.setLog(log);
        llp.setLogOnExit(logOnExit);
        Connection connection = new Connection(new GenericParser(), llp, s);
        connection.activate();
        return connection;
    }

    /**
     * Gets an <code>Connection</code> to the given host and port.
     *
     * @param device_name
     * @param host
     * @param port
     * @throws java.lang.Exception
     * @return a <code>Connection</code> value
     */
    public static Connection getConnection(String device_name,
        String host, int port) throws Exception {
        // Delegates with no log and logOnExit false.
        return getConnection(device_name, host, port, null, false);
    }

    /**
     * Gets an <code>Connection</code> to the given host and port.
     *
     * @param host
     * @param port
     * @throws java.lang.Exception
     * @return a <code>Connection</code> value
     */
    public static Connection getConnection(String host, int port)
                throws Exception {
        // Same as above with no device name.
        return getConnection(null, host, port, null, false);
    }

    /**
     * Gets an secure <code>Connection</code> to the given host and port.
     *
     * @param device_name
     * @param host
     * @param port
     * @param log
     * @param logOnExit
     * @throws java.lang.Exception
     * @return a <code>Connection</code> value
     */
    public static Connection getSecureConnection(String device_name,
        String host, int port, ArchiveLogMessage log, boolean logOnExit)
                throws Exception {

        // Client TLS settings come from the device configured under the fixed name
        // "SpiritPIXManager", whatever device_name is passed.
        HL7Device client_device = new HL7DeviceManager().
                getDeviceForName("SpiritPIXManager");
        // The host and port of this connection are not used for the socket, which opens to the
        // given host and port below. It only carries the cipher suite and encryption flag to the
        // factory.
        HL7NetworkConnection client_connection =
                new HL7NetworkConnection("PixClientConnection", "localhost", 0);
        client_connection.setHL7CipherSuite(new String[] {
                    "TLS_RSA_WITH_AES_128_CBC_SHA"});
        client_connection.setHL7Encrypted(true);

        HL7ServerSocketFactory factory = HL7SocketFactoryCreator.
                getFactory(client_device, client_connection);

        Socket s = factory.createSocket(host, port);
        TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
        llp.setLog(log);
        llp.setLogOnExit(logOnExit);

        Connection connection = new Connection(new GenericParser(), llp, s);
        connection.activate();

        return connection;

    }


    /**
     * Gets an secure <code>Connection</code> to the given host and port.
     *
     * @param device_name
     * @param host
     * @param port
     * @throws java.lang.Exception
     * @return a <code>Connection</code> value
     */
    public static Connection getSecureConnection(String device_name,
        String host, int port) throws Exception {
        // Delegates with no log and logOnExit false.
        return getSecureConnection(device_name, host, port, null, false);
    }

    /**
     * Sends the PIX query and audits it when audit parameters are given.
     *
     * @param connection
     * @param request
     * @param audit
     * @param os
     * @throws AuditTrailException
     * @throws IOException
     * @throws HL7Exception
     * @return HL7QueryResult
     */
    public static HL7QueryResult query(Connection connection,
                                       HL7PIXQueryRequest request,
                                       HL7AuditParameter audit,
                                       OutputStream os) throws
            AuditTrailException, IOException, HL7Exception {
        // Stays null when queryv2 throws, and the audit below then leaves out the fields taken
        // from the reply.
        HL7QueryResult result = null;
        // Set in each catch before the rethrow, so the finally block can tell success from
        // failure.
        Exception error = null;
        // Printing is optional. Each print below is skipped when no stream is given.
        PrintStream print = os != null ? new PrintStream(os) : null;
        PipeParser parser = new PipeParser();

        // Start time for the elapsed milliseconds printed at the end, failures included.
        long millis = System.currentTimeMillis();

        try {
            if (print != null)
                print.println("\nPixClient.query start.");
            // queryv2 closes the connection after a reply, so the caller cannot reuse it.
            result =
                queryv2(connection, request.getPatientId(),
                        request.getAuthorityNameSpace(),
                        request.getAuthorityUniversalId(),
                        request.getAuthorityUniversalIdType(),
                        request.getSendingApplication(),
                        request.getSendingFacility(),
                        request.getReceivingApplication(),
                        request.getReceivingFacility(),
                        request.getWhatDomainReturned(),
                        request.getQueryNameIdentifier(),
                        request.getQueryNameText(),
                        request.getQueryNameCodeSystem());
            if (print != null)
                print.println("\nPixClient.query sent:");
            if (print != null)
                print.println(parser.encode(result.getMsgOut()));
            if (print != null)
                print.println("\nPixClient.query received:");
            if (print != null)
                print.println(parser.encode(result.getMsgIn()));
        } catch (IOException e) {
            error = e;
            throw e;
        } catch (LLPException e) {
            error = e;
            HL7Exception eb = new HL7Exception(e.getMessage());
            eb.setStackTrace(e.getStackTrace());
            error = eb;
            throw eb;
        } catch (HL7Exception e) {
            error = e;
            HL7Exception eb = new HL7Exception(e.getMessage());
            eb.setStackTrace(e.getStackTrace());
            error = eb;
            throw eb;
        } catch (Throwable e) {
            HL7Exception eb = new HL7Exception(e.getMessage());
            eb.setStackTrace(e.getStackTrace());
            error = eb;
            throw eb;
        } finally {
            // audit
            if (audit != null) {
                // The audit runs in finally, so it is also sent on failure. Any exception thrown
                // here, such as an AuditTrailException, replaces the exception from the try block.
                AuditTrailer trailer = LogFactory.getAuditTrailer("PixClient",
                        "SpiritSyslog",
                        audit.getAuditRepositoryHost(),
                        audit.getAuditRepositoryPort());
                // The outcome is SUCCESS when error is null, otherwise SERIOUSFAILURE. The
                // enterprise site defaults to "Example Organization" when none is given. The
                // receiving participant records this host's name and address. A user participant
                // is added only when a sending username is set. The query bytes (QPD) and the
                // message control ID (MSH-10) are taken from the inbound message, and only when
                // one exists. The patient object is added only for a non-null patient id.
                AuditMessage2 auditMessage = new PatientQueryPIX(
                        error == null ?
                        (General.EventOutcomeIndicator.SUCCESS.getCode()) :
                        (General.EventOutcomeIndicator.SERIOUSFAILURE.
                         getCode()),
                        audit.getAuditSourceID(),
                        audit.getAuditEnterpriseSiteID() != null ?
                        audit.getAuditEnterpriseSiteID() : "Example Organization",
                        AuditSourceType.IHE_PIX_CONSUMER,
                        new ActiveParticipant(audit.getSendingFacility() + "|" +
                                              audit.getSendingApplication(),
                                              "Sending Facility|Sending Application",
                                              "unknown", "unknown", "2"),
                        new ActiveParticipant(audit.getReceivingFacility() +
                                              "|" +
                                              audit.getReceivingApplication(),
                                              "Receiving Facility|Receiving Application",
                                              InetAddress.getLocalHost().
                                              getHostName(),
                                              InetAddress.getLocalHost().
                                              getHostAddress(), "2"),
                                              audit.getSendingUsername() ==
                                              null ? null :
                                              new ActiveParticipant(audit.
                        getSendingUsername(), "User ID"),
                        result != null && result.getMsgIn() != null ?
                                      new GetQPDForPrinting(result.getMsgIn()).
                                      execute().getBytes() : null,
                                      result != null && result.getMsgIn() !=
                                      null ?
                                      new GetMSH10MessageControlID(result.
                        getMsgIn(), null).execute().getBytes() : null,
                        request.getPatientId() != null ? new ParticipantObject(request.
                        getPatientId(), null, null, null, null) : null,
                        ParticipantObjectIDType.IHE_TRANSACTION_PIXQUERY, null);
                // Sent only after the whole message is built. A failure in InetAddress or the
                // reply commands above stops the audit before this line.
                trailer.sendAuditMessage(auditMessage);
                if (print != null)
                    print.println("\nPixClient.audit: sent to " +
                                  audit.getAuditRepositoryHost() + ":" +
                                  audit.getAuditRepositoryPort());
            }
            if (print != null)
                print.println("\nPixClient.query end in:" +
                              (System.currentTimeMillis() - millis));
        }
        // Reached only when no exception was thrown, so the result here always holds both
        // messages.
        return result;
    }

    /**
     * Sends a PIX query with default sending and receiving application
     * and facility names.
     *
     * @param connection
     * @param patId
     * @param authId
     * @param authUnivId
     * @param authUnivType
     * @throws Exception
     * @return HL7QueryResult
     */
    public static HL7QueryResult query(Connection connection,
                                       String patId, String authId,
                                       String authUnivId,
                                       String authUnivType) throws Exception {
        // Uses the fixed application and facility names "sndAppl", "sndFac", "recAppl" and
        // "recFac", with no return domains and no query name fields.
        return query(connection, patId, authId, authUnivId, authUnivType,
                     "sndAppl", "sndFac", "recAppl", "recFac", null, null, null, null);
    }

    /**
     * Sends a PIX query over the given connection.
     *
     * @param connection
     * @param patId
     * @param nameSpace
     * @param authUnivId
     * @param authUnivType
     * @param sndAppl
     * @param sndFac
     * @param recAppl
     * @param recFac
     * @param returnDomains
     * @param mqnIdentifierm
     * @param mqnText
     * @param mqnCodSys
     * @throws Exception
     * @return HL7QueryResult
     */
    public static HL7QueryResult query(Connection connection,
                                       String patId, String nameSpace,
                                       String authUnivId,
                                       String authUnivType,
                                       String sndAppl, String sndFac,
                                       String recAppl, String recFac,
                                       IdentityDomainDto[] returnDomains,
                                       String mqnIdentifierm, String mqnText, String mqnCodSys) throws Exception {

        // Same as queryv2, including closing the connection once the reply arrives.
        return queryv2(connection, patId, nameSpace, authUnivId, authUnivType,
                       sndAppl, sndFac,
                       recAppl, recFac, returnDomains, mqnIdentifierm, mqnText, mqnCodSys);
    }

    /**
     * This route ignores any Connection. Hl7Send opens its own link from connectCfg. log must be
     * non-null, since every step records a named transaction timer on it and stops the timer once
     * the step ends.
     */
    public static HL7QueryResult queryV2V3(String patId, String nameSpace,
            String authUnivId, String authUnivType, String sndAppl,
            String sndFac, String recAppl, String recFac,
            IdentityDomainDto[] returnDomains, String mqnIdentifierm,
            String mqnText, String mqnCodSys, SpiritHL7ConnectionCfg connectCfg, ArchiveLogMessage log) throws Exception {
        TransactionTimer tm = log.addOrCreateTransactionTimer("PixClient.create.HL7Client");

        HL7QueryResult result = new HL7QueryResult();
        HL7Client client = new HL7Client(sndAppl, sndFac, recAppl, recFac);

        tm.stopTimer();

        // The outbound message is stored in the result before any network step, as in queryv2.
        tm = log.addOrCreateTransactionTimer("PixClient.createQBP_Q23");
        Message out = client.createQBP_Q23(patId, nameSpace, authUnivId,
                        authUnivType, returnDomains, mqnIdentifierm, mqnText,
                        mqnCodSys);
        result.setMsgOut(out);
        tm.stopTimer();

        tm = log.addOrCreateTransactionTimer("PixClient.createHl7Send");
        Hl7Send snd = new Hl7Send();
        tm.stopTimer();

        // Only a NullPointerException from connect or send is turned into an IOException. Other
        // exceptions propagate, and then closeConnection below is not reached.
        Message inbound = null;
        try {
            tm = log.addOrCreateTransactionTimer("PixClient.Hl7Send.connect");
            snd.connect(connectCfg, log);
            tm.stopTimer();

            TransactionTimerSwap tmS = new TransactionTimerSwap("PixClient.Hl7Send.sendHl7", log);
            inbound = snd.sendHl7(log, connectCfg, out, false,false,null, null);
            tmS.stopAndReset();
        } catch (NullPointerException e) {
            throw new IOException("Please open a Connection.");
        }
        // The reply is stored as returned by sendHl7. This method does not check it for null.
        result.setMsgIn(inbound);

        // Closes only after a normal send, so this Hl7Send is used once.
        snd.closeConnection();
        return result;
    }

    /**
     * Sends a QBP^Q23 message over the given connection and closes it
     * afterwards.
     *
     * @param connection
     * @param patId
     * @param nameSpace
     * @param authUnivId
     * @param authUnivType
     * @param sndAppl
     * @param sndFac
     * @param recAppl
     * @param recFac
     * @param returnDomains
     * @param mqnIdentifierm
     * @param mqnText
     * @param mqnCodSys
     * @throws java.io.IOException
     * @throws ca.uhn.hl7v2.llp.LLPException
     * @throws ca.uhn.hl7v2.HL7Exception
     * @return HL7QueryResult
     */
    public static HL7QueryResult queryv2(Connection connection,
                                         String patId, String nameSpace,
                                         String authUnivId,
                                         String authUnivType, String sndAppl,
                                         String sndFac, String recAppl,
                                         String recFac,
                                         IdentityDomainDto[] returnDomains,
                                         String mqnIdentifierm, String mqnText, String mqnCodSys) throws
            java.io.IOException,
            LLPException, HL7Exception {
        // A new HL7Client is made for each call from the four application and facility names. It
        // builds the QBP^Q23 from the patient id, authority and optional return domains and query
        // name fields.
        HL7QueryResult result = new HL7QueryResult();
	     HL7Client client = new HL7Client(sndAppl, sndFac, recAppl, recFac);
        Message out = client.createQBP_Q23(patId, nameSpace, authUnivId,
                                           authUnivType, returnDomains, mqnIdentifierm, mqnText, mqnCodSys);
        result.setMsgOut(out);
        Message inbound = null;
        try {
            // Blocks until the reply arrives. A null connection, as getConnection returns for http
            // hosts, throws NullPointerException here, which becomes the IOException below.
            inbound = connection.getInitiator().sendAndReceive(out);
        } catch (NullPointerException e) {
            throw new IOException("Please open a Connection.");
        }
        result.setMsgIn(inbound);
        // Closed only after a reply arrives. On an exception the connection stays open for the
        // caller to handle.
        connection.close();
        return result;
    }

    /**
     * Despite the name, this goes through queryV2V3 with authority type "ISO" and no query name
     * fields. It builds a fresh device and network connection named "PixClient", with endpoint as
     * hostname and port 0, and a new log for the action "PIX QUERY V3".
     */
    public static HL7QueryResult queryv3(String endpoint, String patId,
                                         String nameSpace, String authUnivId,
                                         String sndAppl, String sndFac,
                                         String recAppl, String recFac,
                                         IdentityDomainDto[] returnDomains) throws
            Exception {
        return queryV2V3(patId, nameSpace, authUnivId, "ISO", sndAppl, sndFac, recAppl, recFac, returnDomains, null, null, null,
                new SpiritHL7ConnectionCfg(new HL7Device("PixClient", null), new HL7NetworkConnection("PixClient", endpoint, 0), recAppl, recFac),
                new ArchiveLogMessage(new Action("PIX QUERY V3"), null, LogFactory.getAuditLogger("PixClient")));
    }

    /**
     * Returns the patient id in localDomain, or null when none matches or when anything fails. Any
     * exception is caught and printed, never thrown.
     */
    public static String queryforDomain(Connection connection,
                                        String patIdInRemoteDomain,
                                        String remoteDomain,
                                        String localDomain) {
        try {
            // Uses the default-names query with only a namespace for the remote authority. That
            // query closes the connection.
            Message response =
                     query(connection, patIdInRemoteDomain, remoteDomain, null,
                           null).getMsgIn();
            System.out.
                    println("received answer \n" +
                            new GenericParser().encode(response));
            // Takes the PID segment inside the reply's QUERY_RESPONSE group. A reply without these
            // fails with an exception and yields null.
            Segment inboundPID =
                     (Segment)((Group)response.get("QUERY_RESPONSE")).
                    get("PID");

            // PID-3 can repeat, with one entry per identifier the manager knows for the patient.
            Type[] ids = (Type[]) inboundPID.getField(3);
            boolean foundB = false;
            String foundS = null;
            // The !foundB test stops the loop at the first match, so later matching entries are
            // ignored.
            for (int i = 0; i < ids.length && !foundB; i++) {
                // Reflection reads the components through the generic Type. Index 0 is the CX ID
                // number and index 3 is the assigning authority, whose namespace ID is read next.
                Method getComponent =
                        ids[i].getClass().getMethod("getComponent", new Class[] {int.class});
                Type st = (Type)getComponent.invoke(ids[i], new Integer(0));
                Method getValue = st.getClass().getMethod("getValue");
                String patid = (String)getValue.invoke(st);
                Type hd = (Type)getComponent.invoke(ids[i], new Integer(3));

                Method getNamespaceID =
                        hd.getClass().getMethod("getNamespaceID");
                Type is = (Type)getNamespaceID.invoke(hd);
                getValue = is.getClass().getMethod("getValue");
                String namespaceId = (String)getValue.invoke(is);
                // The comparison ignores case and surrounding spaces, so " hospa " matches
                // "HOSPA". A null namespace or localDomain throws here and the method returns
                // null.
                if (namespaceId.trim().toUpperCase().
                    equals(localDomain.trim().toUpperCase())) {
                    foundB = true;
                    foundS = patid;
                }
                // Prints each entry visited, up to and including the match.
                System.out.println(patid + "-" + namespaceId);
            }
            return foundS;
        } catch (Exception e) {
            System.out.println("pix query failed with exception:" +
                               e.getMessage());
            return null;
        }
    }

    private static PRPAIN201309UV02 createV3Message(String sending_app,
            String sending_fac, String receiving_app, String receiving_fac,
            String patIdT, String namespaceT, String universalT,
            String domainnamespaceT, String domainuniversalT)
            throws HL7ClientException, JAXBException {
        return null;
    }

    /**
     * Serializes the document as indented XML.
     *
     * @param doc
     * @throws Exception
     * @return String
     */
    public static String prettyPrint(Document doc)
            throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Lines wrap at 65 characters with two-space indenting.
        OutputFormat format = new OutputFormat(doc);
        format.setLineWidth(65);
        format.setIndenting(true);
        format.setIndent(2);
        XMLSerializer serializer = new XMLSerializer(os, format);
        serializer.serialize(doc);
        // The bytes are decoded with the platform default charset.
        return new String(os.toByteArray());
    }

}
