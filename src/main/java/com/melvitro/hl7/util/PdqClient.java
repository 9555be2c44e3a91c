package com.melvitro.hl7.util;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.parser.PipeParser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.configuration.hl7.manager.HL7DeviceManager;
import com.spirit.hl7v2.protocol.TmedLowerLayerProtocol;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimerSwap;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.applications.pdq.PDQuery;
import com.melvitro.hl7.client.HL7Client;
import com.melvitro.hl7.command.GetMSH10MessageControlID;
import com.melvitro.hl7.command.GetQPDForPrinting;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.socket.HL7ServerSocketFactory;
import com.melvitro.hl7.util.forwardQ.Hl7Send;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;
import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.audittrail2.PatientQueryPDQ;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.General;
import com.melvitro.log.tables.ParticipantObjectIDType;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;

/**
 * Static helpers that open HL7 connections and run PDQ QBP^Q22 queries. Each query maps the
 * response into PixPatientDto results and can send an audit message.
 */
@SuppressWarnings("deprecation")
public class PdqClient {

	/**
	 * Get a connection to the HL7 server described by the given device and network connection.
	 * 
	 * @param device The HL7 Device used to create the socket factory
	 * @param conn The network connection holding host and port
	 * @return a Connection to the HL7 server
	 * @throws Exception if a connection could not be made.
	 */
    @SuppressWarnings("unused")
	public static Connection getConnection(HL7Device device, HL7NetworkConnection conn, ArchiveLogMessage log, boolean logOnExit)
        throws Exception
    {
        TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
        llp.setLog(log);
        llp.setLogOnExit(logOnExit);
       
        // The factory is chosen from the device and connection settings, and the translated host
        // name is used for the socket.
        Socket s = HL7SocketFactoryCreator.getFactory(device, conn).createSocket(conn.getHL7HostnameTranslated(), conn.getHL7Port());

        Connection connection = new Connection(new GenericParser(), llp, s);
        // Activated before returning, so the caller can send over the connection right away.
        connection.activate();
        return connection;
    }


	/**
	 * Get an unencrypted connection to the HL7 server
	 * 
	 * @param device_name The HL7 Device Name
	 * @param host The hostname of the HL7 Device
	 * @param port The port of the HL7 Device
	 * @return a Connection to the HL7 server
	 * @throws Exception if a connection could not be made.
	 */
    public static Connection getConnection(String device_name, String host, int port, ArchiveLogMessage log, boolean logOnExit) throws Exception {
		System.out.println("PdqClient getConnection !!!");
        // A plain socket, with no encryption, unlike getSecureConnection.
        Socket s = new Socket(host, port);
        TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
        llp.setLog(log);
        llp.setLogOnExit(logOnExit);
		
		// Creates a connection manually . . . 
		Connection c = new Connection(new GenericParser() , llp, s);
		c.activate(); 
		
		return c;
	}

	/**
	 * Get an unencrypted connection to the HL7 server
	 * 
	 * @param device_name The HL7 Device Name
	 * @param host The hostname of the HL7 Device
	 * @param port The port of the HL7 Device
	 * @return a Connection to the HL7 server
	 * @throws Exception if a connection could not be made.
	 */
    public static Connection getConnection(String device_name, String host, int port) throws Exception {
    	// No log, and logging on exit is off.
    	return getConnection(device_name, host, port, null, false);    
	}
	
	/**
	 * Get an encrypted connection to the HL7 server
	 * using the same Cipher Suite the server is using.
	 * 
	 * @param device_name The HL7 Device Name
	 * @param host The hostname of the HL7 Device
	 * @param port The port of the HL7 Device
	 * @return a Connection to the HL7 server
	 * @throws Exception if a connection could not be made.
	 */
    public static Connection getSecureConnection(String device_name, String host, int port, ArchiveLogMessage log, boolean logOnExit) throws Exception {
    	
    	// get the Connection details for the client
    	HL7DeviceManager client_dm = new HL7DeviceManager(); 
    	// The local device named "SpiritPIXManager" supplies the client-side settings for the
    	// socket factory.
    	HL7Device client_device = client_dm.getDeviceForName("SpiritPIXManager");
    	// This connection object only carries encryption settings for the factory. The actual host
    	// and port come from the parameters.
    	HL7NetworkConnection client_connection = new HL7NetworkConnection("PdqClientConnection", "localhost", 0);    	
    	// Only this one cipher suite is offered, so the server must accept it or the handshake
    	// fails.
    	String[] ciphers = {"TLS_RSA_WITH_AES_128_CBC_SHA" }; 
    	client_connection.setHL7CipherSuite(ciphers);
    	client_connection.setHL7Encrypted(true);

    	HL7ServerSocketFactory factory=  HL7SocketFactoryCreator.getFactory(client_device, client_connection);
    	Socket s= factory.createSocket(host, port);
        TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
        llp.setLog(log);
        llp.setLogOnExit(logOnExit);


        
		// Creates a connection manually . . .
		Connection c = new Connection(new GenericParser(), llp, s);
		c.activate(); 
		
		return c;
	}
	
	/**
	 * Get an encrypted connection to the HL7 server
	 * using the same Cipher Suite the server is using.
	 * 
	 * @param device_name The HL7 Device Name
	 * @param host The hostname of the HL7 Device
	 * @param port The port of the HL7 Device
	 * @return a Connection to the HL7 server
	 * @throws Exception if a connection could not be made.
	 */
    public static Connection getSecureConnection(String device_name, String host, int port) throws Exception {
    	// No log, and logging on exit is off.
    	return getSecureConnection(device_name, host, port, null, false);
	}
    

    /**
     * Private Implementation of {@link #query(Connection, String, String, PixPatientDto, IdentityDomainDto[])} for local 
     * use in this class. Sends the query over the given Connection and closes the Connection afterwards.
     * @param uniqueQueryTag
     * @param searchPatient
     * @param domainsreturned
     * @param result
     * @return an HL7v2 Message as an outcome from the Query Operation
     * @throws LLPException
     * @throws IOException
     * @throws HL7Exception
     */
    private static Message query ( Connection connection, String application, String facility, String uniqueQueryTag,
    								PixPatientDto searchPatient, IdentityDomainDto[] domainsreturned, int maxresults,
    								String algorithm, HL7QueryResult result, 
    								String mqnIdentifier, String mqnText, String mqnCodSys, String recAppl, String recFac)
    	throws LLPException, IOException, HL7Exception {

    	
    	// Sets the sending app and facility!!!
    	HL7Client client = new HL7Client(application, facility, recAppl, recFac);
    	
    	// Builds the QBP^Q22 query message ... 				
        Message out = client.createQBP_Q22(uniqueQueryTag, searchPatient, domainsreturned, maxresults, algorithm, mqnIdentifier, mqnText, mqnCodSys);

         // Stored before sending, so the result holds the outbound message even when the exchange
         // fails.
         result.setMsgOut(out);	// Save it as the OUT message . . .
                  
         Message inbound = null;
         try{
        	 inbound = connection.getInitiator().sendAndReceive(out);
        	 result.setMsgIn(inbound);	// Save it as the IN message . . .
         }
         catch(NullPointerException e){
        	 // A NullPointerException from the exchange is reported as a missing connection.
        	 throw new IOException("Please open a Connection.");
         }

         result.setMsgIn(inbound);	// Save it as the IN message . . .
         // Closing here means every public query over a Connection closes it once a reply is
         // returned.
         connection.close();   // Do not assume the caller will close the connection but rather ensure it is done here
         return inbound;
    }
    
    private static Message query ( String application, String facility, String uniqueQueryTag,
			PixPatientDto searchPatient, IdentityDomainDto[] domainsreturned, int maxresults,
			String algorithm, HL7QueryResult result, 
			String mqnIdentifier, String mqnText, String mqnCodSys, String recAppl, String recFac,
			SpiritHL7ConnectionCfg connectCfg, ArchiveLogMessage log)
    	throws Exception {

    	
    	// Sets the sending app and facility!!!
    	HL7Client client = new HL7Client(application, facility, recAppl, recFac);
    	
    	// Builds the QBP^Q22 query message ... 				
        Message out = client.createQBP_Q22(uniqueQueryTag, searchPatient, domainsreturned, maxresults, algorithm, mqnIdentifier, mqnText, mqnCodSys);

        result.setMsgOut(out);	// Save it as the OUT message . . .
                  
        Hl7Send snd=new Hl7Send();
        Message inbound = null;
        
        try{
        	// Each call opens its own connection from the configuration.
        	snd.connect(connectCfg, log);
        	
        	TransactionTimerSwap tms = new TransactionTimerSwap("PDqClient.sendHl7", log);
        	
        	inbound = snd.sendHl7(log,connectCfg,out,false,false,null,null);

        	tms.stopAndReset();

        }

        finally{
        	 // The connection is released even when connecting or sending throws.
        	 snd.closeConnection();
        }

        // Reached only when sending returned, so the result holds no inbound message after a
        // failure.
        result.setMsgIn(inbound);	// Save it as the IN message . . .
         
        return inbound;
         
    }

	/**
	 * query the device over the given Connection using the QARD algorithm.
	 * The Connection is closed once the query is complete.
	 * 
	 * @param searchPatient The search paramaters
	 * @return the result holding the PixPatientDto's which satisfy the search parameters.
	 * @throws HL7Exception
	 * @throws IOException 
	 * @throws AuditTrailException 
	 */
	public static HL7QueryResult query(Connection connection, String application, String facility, PixPatientDto searchPatient, IdentityDomainDto[] domainsreturned ) 
    	throws HL7Exception, IOException, AuditTrailException {
		// QARD is the default algorithm when none is given.
		return query(connection, application, facility, searchPatient, domainsreturned, PDQuery.PDQ_ALGORITHM_QARD);
	}

	/**
	 * query the device over the given Connection.
	 * The Connection is closed once the query is complete.
	 * 
	 * @param searchPatient The search paramaters
	 * @return the result holding the PixPatientDto's which satisfy the search parameters.
	 * @throws HL7Exception
	 * @throws IOException 
	 * @throws AuditTrailException 
	 */
	public static HL7QueryResult query(Connection connection, String application, String facility, PixPatientDto searchPatient, IdentityDomainDto[] domainsreturned, String algorithm ) 
    	throws HL7Exception, IOException, AuditTrailException {
		// Passes -1 as maxResults and null for the query name, receiving side and audit parameter,
		// so no audit message is sent.
		return query(connection, application, facility, searchPatient, domainsreturned, -1, algorithm, null, null, null, null, null, null);
	}
		
	
	
	/**
	 * query the device over the given Connection.
	 * The Connection is closed once the query is complete.
	 * 
	 * @param searchPatient The search paramaters
	 * @return the result holding the PixPatientDto's which satisfy the search parameters.
	 * @throws HL7Exception
	 * @throws IOException 
	 * @throws AuditTrailException 
	 */
	public static HL7QueryResult query(Connection connection, String application, String facility, PixPatientDto searchPatient, IdentityDomainDto[] domainsreturned, int maxResults, 
			String algorithm, String mqnIdentifier, String mqnText, String mqnCodSys,	String recAppl, String recFac, HL7AuditParameter audit)
    	throws HL7Exception, IOException, AuditTrailException {

		final HL7PDQQueryRequest req = new HL7PDQQueryRequest(searchPatient, application, facility, recAppl, recFac);
		req.setWhatDomainReturned(domainsreturned);
		req.setMaxResults(maxResults);
		req.setPDQAlgorithm(algorithm);
		req.setQueryNameIdentifier(mqnIdentifier);
		req.setQueryNameText(mqnText);
		req.setQueryNameCodeSystem(mqnCodSys);
		
		// A final copy, so the anonymous handler can capture it.
		final Connection mConnection = connection;
		
		// The handler sends over the caller's connection, and the private query closes that
		// connection afterwards.
		PdqClientQueryHandler handler = new PdqClientQueryHandler() {

			@Override
			Message handle(String application, String facility,
					String uniqueQueryTag, PixPatientDto searchPatient,
					IdentityDomainDto[] domainsreturned, int maxresults,
					String algorithm, HL7QueryResult result,
					String mqnIdentifier, String mqnText, String mqnCodSys,
					String recAppl, String recFac) throws Exception {
				return query(mConnection, application, facility, uniqueQueryTag, searchPatient, domainsreturned, maxresults, algorithm, result, mqnIdentifier, mqnText, mqnCodSys, recAppl, recFac);
			}
			
		};
		// A null output stream means nothing is printed.
		return query(handler, req, audit, null);
		
	}
	
	
	
	
	
	/**
	 * query the device using the given connection configuration.
	 * A connection is opened for the query and closed once it is complete.
	 * 
	 * @param searchPatient The search paramaters
	 * @param connectCfg The configuration of the connection to the HL7 server
	 * @return the result holding the PixPatientDto's which satisfy the search parameters.
	 * @throws Exception 
	 */
	public static HL7QueryResult queryV2V3(String application, String facility, PixPatientDto searchPatient, IdentityDomainDto[] domainsreturned, int maxResults, 
			String algorithm, String mqnIdentifier, String mqnText, String mqnCodSys,	String recAppl, String recFac, SpiritHL7ConnectionCfg connectCfg, ArchiveLogMessage log)
    	throws Exception {
		// A null log fails here with a NullPointerException before any query is built.
		log.addInfo("PdqClient queryV2V3 start");

		final HL7PDQQueryRequest req = new HL7PDQQueryRequest(searchPatient, application, facility, recAppl, recFac);
		req.setWhatDomainReturned(domainsreturned);
		req.setMaxResults(maxResults);
		req.setPDQAlgorithm(algorithm);
		req.setQueryNameIdentifier(mqnIdentifier);
		req.setQueryNameText(mqnText);
		req.setQueryNameCodeSystem(mqnCodSys);
		
		// Final copies, so the anonymous handler can capture them.
		final SpiritHL7ConnectionCfg mConnectCfg = connectCfg;
		final ArchiveLogMessage mLog = log;
		
		PdqClientQueryHandler handler = new PdqClientQueryHandler() {

			@Override
			Message handle(String application, String facility,
					String uniqueQueryTag, PixPatientDto searchPatient,
					IdentityDomainDto[] domainsreturned, int maxresults,
					String algorithm, HL7QueryResult result,
					String mqnIdentifier, String mqnText, String mqnCodSys,
					String recAppl, String recFac) throws Exception {
				return query(application, facility, uniqueQueryTag, searchPatient, domainsreturned, maxresults, algorithm, result, mqnIdentifier, mqnText, mqnCodSys, recAppl, recFac, mConnectCfg, mLog);
			}
			
		};
		// Runs without an audit message and without printing.
		return query(handler, req, null, null);
		
	}
	
	
	
	
	
	/**
	 * Central query path. The handler sends the request, and any error reaching the caller is an
	 * HL7Exception. The audit message in the finally block sees whether an error occurred.
	 */
	public static HL7QueryResult query(PdqClientQueryHandler queryHandler, HL7PDQQueryRequest request, HL7AuditParameter audit, OutputStream os)
    	throws HL7Exception, AuditTrailException, IOException {
		Exception error = null;
        
		HL7QueryResult qResult = new HL7QueryResult();

        // The tag comes from the current time in milliseconds, so getTime() of 1234 gives
        // "QRY-1234". Two queries started in the same millisecond get the same tag.
        final String queryTag = "QRY-"+(new Date()).getTime();
        final PrintStream print = os != null ? new PrintStream(os) : null;
        
        PipeParser parser = new PipeParser();
        long millis = System.currentTimeMillis(); 
        try {
            if (print != null)
            	print.println("\nPdqClient.query start.");
             
            final Message inbound = queryHandler.handle(request.getSendingApplication(), request.getSendingFacility(), queryTag,
             		request.getSearchPatient(), request.getWhatDomainReturned(), request.getMaxResults(), 
             		request.getPDQAlgorithm(), qResult, request.getQueryNameIdentifier(), request.getQueryNameText(), request.getQueryNameCodeSystem(), request.getReceivingApplication(), request.getReceivingFacility());
   
            
            if (print != null)
            	print.println("\nPixClient.query sent:");
             if (print != null)
            	 print.println( parser.encode(qResult.getMsgOut()) );
             if (print != null)
            	 print.println("\nPixClient.query received:");
             if (print != null)
            	 print.println( parser.encode(qResult.getMsgIn()) );

             // The ERR segment is checked before any PID is mapped, so a reply that reports an
             // error never yields partial results. An ERR without a positive code is ignored.
             Segment inboundERR = (Segment) inbound.get("ERR");
             if (inboundERR != null && hasError(inboundERR) ) {
					final String message = extractMessageFromERR(inboundERR);
					HL7Exception exception = new HL7Exception(message);
					throw exception;
             }
             
             Segment inboundMSH = (Segment) inbound.get("MSH");
             // A reply with no QUERY_RESPONSE group gives an empty DTO array, not null.
             Structure[] inboundPIDs = inbound.getAll("QUERY_RESPONSE");
        
             PixPatientDto[] result = new PixPatientDto[inboundPIDs.length];

             for (int i = 0; i < inboundPIDs.length; i++) {
            	 // Every DTO is mapped with the reply's MSH, so all results share the same header
            	 // context.
            	 Segment pid = (Segment) ((Group) inboundPIDs[i]).get("PID");
            	 PixPatientDto dto = HL72DTO.mapPID2PixPatient (inboundMSH, pid);
            	 
		        // Handle PD1 segment in PDQ response
		   		Segment pd1 = (Segment) ((Group) inboundPIDs[i]).get("PD1");
		   		// PD1 data is merged into the DTO already built from the PID of the same group.
		   		HL72DTO.mapPD1(pd1, dto);
		        	 
		            // Results keep the order of the groups in the reply.
		            result[i] = dto;
             }
             
             qResult.setDtos(result);

             return qResult;
        }
        catch (LLPException e) {
        	HL7Exception eb = new HL7Exception(e.getMessage());
        	eb.setStackTrace(e.getStackTrace());
        	error = eb;
        	throw eb;
        }
        catch (IOException e) {
        	HL7Exception eb = new HL7Exception(e.getMessage());
        	eb.setStackTrace(e.getStackTrace());
        	error = eb;
        	throw eb;
        }
        catch (HL7Exception e) {
        	error = e;
        	throw e;
        }
        catch (Exception e) {
        	HL7Exception eb = new HL7Exception(e.getMessage());
        	eb.setStackTrace(e.getStackTrace());
        	error = eb;
        	throw eb;
        }
        finally {
        	// now we have to send around AUDIT TRAIL information . . .
        	if (audit != null) {
       		 // Runs only when an audit parameter is given. The outcome is SUCCESS only when no
       		 // exception was caught. The QPD and MSH-10 objects are filled only if a reply was
       		 // received.
       		 AuditMessage2 auditMessage = new PatientQueryPDQ( 
       				 error == null ? General.EventOutcomeIndicator.SUCCESS.getCode() : General.EventOutcomeIndicator.SERIOUSFAILURE.getCode(), 
        			audit.getAuditSourceID(), 
       				audit.getAuditEnterpriseSiteID() != null ? audit.getAuditEnterpriseSiteID() : "Example Enterprise Site",
       				AuditSourceType.IHE_PDQ_CONSUMER,// int source_type, 
   					new ActiveParticipant (audit.getSendingFacility()+"|"+audit.getSendingApplication(), "Sending Facility|Sending Application", 
   							"unknown","unknown", "2"), // participant1
   					new ActiveParticipant (audit.getReceivingFacility()+"|"+audit.getReceivingApplication(), "Receiving Facility|Receiving Application", 
   							InetAddress.getLocalHost().getHostName(), InetAddress.getLocalHost().getHostAddress(), "2"), // participant2
   					audit.getSendingUsername() == null ? null : new ActiveParticipant (audit.getSendingUsername(), "User ID"), //participant3
   					qResult != null && qResult.getMsgIn() != null ? new GetQPDForPrinting(qResult.getMsgIn()).execute().getBytes() : null,  //object1, 
   					qResult != null && qResult.getMsgIn() != null ? new GetMSH10MessageControlID(qResult.getMsgIn(), null).execute().getBytes() : null, //object2,
   					ParticipantObjectIDType.IHE_TRANSACTION_PDQQUERY,// typecode, 
   					null //name1
   			);
           auditMessage.send(audit.getAuditSourceID());
     }
        	
            
         if (print != null)
        	 print.println("\nPdqClient.query end in:"+(System.currentTimeMillis() -millis));
        	
        	
        }
    }
	
	static public void main (String[] args) {
		try {
			// Get a Connection to the HL7 server
			Connection c = null;
			// Example run over an unencrypted connection to a fixed host and port.
			c = PdqClient.getConnection("SpiritPIXManager", "pdq-host.example", 2400);
			
			// Query the server . . .
			PixPatientDto search = new PixPatientDto();
			search.setFamilyName("Ypsillon");
			search.setProtectionIndicator("Y");
			// This query closes the connection once it returns.
			HL7QueryResult result = PdqClient.query(c, "application", "facility", search, null);
			
			// View the result . . . 
			System.out.println("results:"+result.getDtos().length);

			// close the connection . . .
			c.close();		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks whether the ERR segment carries a positive error code.
	 * 
	 * @param errorSegment
	 * @return true if an error code greater than zero is present
	 */
	public static boolean hasError (Segment errorSegment) {
		// Reads the error code from ERR-3. Any value not above zero, including -1, counts as no
		// error.
		return CommonUtils.tryToGetInt(errorSegment,3, 0,1,1,-1) > 0;

	}

	/**
	 * Builds a readable error message from the ERR segment.
	 * 
	 * @param errorSegment
	 * @return the error message
	 */
	public static String extractMessageFromERR (Segment errorSegment) { 
		String message = null;
		
		int errorCode = -1;

		// The error code, the text in ERR-8, and the segment and field position from ERR-2 feed
		// the message.
		errorCode = CommonUtils.tryToGetInt(errorSegment,3, 0,1,1,-1);
		String x = CommonUtils.tryToGet(errorSegment,8, 0,1,1, null);
		String segment = CommonUtils.tryToGet(errorSegment,2, 0,1,1, null);
		int field = CommonUtils.tryToGetInt(errorSegment,2, 0,3,1, -1);

		
		
		
		// For example, code 101 with no text, segment PID and field 3 gives
		// "Error(101):REQUIRED_FIELD_MISSING Segment:PID Field:3". Code -1 with no text gives
		// "Error(-1):Unknown Error".
		message = "Error("+errorCode+"):";
		
		// Text from the ERR segment takes precedence over the name derived from the code.
		if (x != null && x.length() > 0)
			
			message += x;
		else {
			
			if (errorCode > 0) {
				
				switch (errorCode) {

					case 100 : 
						message+="SEGMENT_SEQUENCE_ERROR";
						break;
					case 101 : 
						message+="REQUIRED_FIELD_MISSING";

						break;
					case 102 : 
						message+="DATA_TYPE_ERROR";

						break;
					case 200 : 
						message+="UNSUPPORTED_MESSAGE_TYPE";

						break;
					case 201 : 
						message+="UNSUPPORTED_EVENT_CODE";

						break;
					case 202 : 
						message+="UNSUPPORTED_PROCESSING_ID";

						break;
					case 203 : 
						message+="UNSUPPORTED_VERSION_ID";

						break;
					case 204 : 
						message+="UNKNOWN_KEY_IDENTIFIER";

						break;
					case 205 : 
						message+="DUPLICATE_KEY_IDENTIFIER";

						break;
					case 206 : 
						message+="APPLICATION_RECORD_LOCKED";

						break;
					case 207 : 
						message+="APPLICATION_INTERNAL_ERROR";

						break;
					// Positive codes not listed get the same name as 207.
					default:
						message+="APPLICATION_INTERNAL_ERROR";
				}
			}
			else message+="Unknown Error";
			
		}
		
		if (segment != null)
			message += " Segment:"+segment;
		
		// Only positive field positions are appended.
		if (field > 0)
			message += " Field:"+field;
		
		return message;
	}
	
}
