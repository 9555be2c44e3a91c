/*
 * Sends an outbound HL7 v2 message to a configured receiver and returns the parsed reply. A
 * connect overload must run first: it picks the transport from the receiver config and sets
 * version, and for plain v2 it opens a socket and a HAPI Connection over the shared llp and
 * parser. sendHl7 then stamps the MSH header and records the message id and type, and
 * processMessage sends the message by MLLP, a curl-style command, an HTTP POST, or a V3 bridge
 * application chosen by message type and fed by getUpdFields. The static check methods read the
 * acknowledgment code in MSA-1 and throw on unaccepted replies. connectCfg, lastMsgID and
 * lastUsedMsgType carry state from sendHl7 into the helpers, and closeConnection releases the
 * socket.
 */
package com.melvitro.hl7.util.forwardQ;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.model.AbstractPrimitive;
import ca.uhn.hl7v2.model.AbstractSegment;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.hl7v2.protocol.TmedLLPDecoder;
import com.spirit.hl7v2.protocol.TmedLLPReader;
import com.spirit.hl7v2.protocol.TmedLowerLayerProtocol;
import com.spirit.hl7v2.stl.STLHL7V2Content;
import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.messages.BasicCreator;
import com.spirit.hl7v3.util.Hl7V2MsgIDGenerator;
import com.spirit.hl7v3.ws.common.II;
import com.spirit.security.ssl.HttpsSocketSetup;
import com.spirit.translog.log.obj.STLLevel;
import com.spirit.vhost.manag.VHMCallBack;
import com.spirit.xds.codes.mapping.CodeItem;
import com.spirit.xds.codes.mapping.CodeMap;
import com.spirit.xds.codes.mapping.GlobalCodeMapper;
import com.spirit.xds.codes.mapping.HL7CodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.archive.log.transaction.TransactionTimerSwap;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.dto.base.Utilities;
import com.melvitro.hl7.applications.v2v3bridge.BridgeApplication;
import com.melvitro.hl7.exception.DDFException;
import com.melvitro.hl7.server.PixV2V3BridgeHL7ServerService;
import com.melvitro.hl7.socket.HL7ServerSocketFactory;
import com.melvitro.hl7.util.HL7SocketFactoryCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

public class Hl7Send 
{
	/**
	 * Built only on the plain v2 path of connect; processMessage's v2 branch sends through its
	 * initiator, so that branch fails if connect took another path.
	 */
	private Connection connection;
	private Socket socket;
	/**
	 * One parser serves encoding, reply parsing, the Connection built in connect and the
	 * checkResponse call, so all of them use the same settings.
	 */
	private GenericParser parser = new GenericParser();
	/**
	 * Handed to the Connection in connect and used to read the framed HTTP reply, so setLlp only
	 * takes effect for the Connection if it is called before connect.
	 */
	private TmedLowerLayerProtocol llp = new TmedLowerLayerProtocol();
	/**
	 * Holds MSH-9-1 and MSH-9-2 joined by an underscore, so ADT and A01 give "ADT_A01"; it is the
	 * key for the V3 bridge lookup.
	 */
	private String lastUsedMsgType = null;
	private String lastMsgID = null;
	/**
	 * Set by sendHl7, not by connect, and read by processMessage, the HTTP and curl senders and
	 * the keystore helpers.
	 */
	private SpiritHL7ConnectionCfg connectCfg = null;
	/**
	 * Set only by connect; it is the suffix in log tags and, while null, makes sendHl7 refuse to
	 * send.
	 */
	private String version = null;

	/**
	 * Directory for the temporary message files that sendV2OverCurl creates for the $MessageFile
	 * placeholder.
	 */
	private static File tmpDir = HL7CodeMapper.instance().getPropDir(
			"hl7TmpFiles", "hl7TmpFiles", true);

	public Hl7Send() 
	{
	}
	
	/**
	 * Passes a null patient domain, so on the V3 path getUpdFields builds the key
	 * "null_Organization".
	 */
	public Message sendHl7 ( ArchiveLogMessage log, SpiritHL7ConnectionCfg connectCfg, 
							 Message out, boolean checkRsp, boolean useAdapterSndInfo, String sndApp, String sndFac )
		throws Exception
	{
		return sendHl7 ( log, connectCfg, out, checkRsp, useAdapterSndInfo, sndApp, sndFac, null );
	}
	
	/**
	 * Steps run in order: check that connect ran, stamp MSH-3 to MSH-6 and MSH-10, derive the
	 * message type, trace, send, and check the reply if asked; the type must be set before
	 * processMessage because the V3 branch looks it up.
	 */
	public Message sendHl7 ( ArchiveLogMessage log, SpiritHL7ConnectionCfg connectCfg, 
							 Message out, boolean checkRsp, boolean useAdapterSndInfo, String sndApp, String sndFac, String patPIDomain )
		throws Exception
	{
		// version is only set by connect, so this catches a send on an instance that was never
		// connected.
		if ( version == null ) throw new Exception ( "Hl7Send.version==null (NO openConnection called)" );
		TransactionTimer tm = log.addOrCreateTransactionTimer ( "createTerser&SetApp&Fac" );
		if ( log.shouldLogFine() ) log.addFine ( "[Hl7Snd"+version+"] try to parse hl7 msg ..." );
		
		// The reader used for plain HTTP replies logs through the llp, so it gets this call's log
		// before anything is read.
		llp.setLog ( log );
		
		this.connectCfg = connectCfg;

		Terser terser = new Terser ( out );
		
		// create the new message id up front so it can be logged; it is set to MSH-10 below
		lastMsgID = Hl7V2MsgIDGenerator.instance().createNewMsgID();
		
		// Only feeds the log line below; it stays empty when the adapter's sending info is not
		// used.
		String str = "";
		if ( useAdapterSndInfo )
		{
			str = " set Sending Application (/MSH-3) "+sndApp+" \n" +
				  "set Sending Facility (/MSH-4) "+sndFac;
			// A value such as "APP^FAC" is split so that MSH-3-1 gets APP and MSH-3-2 gets FAC.
			_splitToComponents(terser, "/MSH-3", sndApp );
			_splitToComponents(terser, "/MSH-4", sndFac );
		}
		if ( connectCfg != null )
		{
			log.addFine (
					"[Hl7Snd"+version+"] set new MsgId"+lastMsgID+str+"\n"+
					"set Receiving Application (/MSH-5) "+connectCfg.getAppNameTranslated()+"\n"+
					"set Receiving Facility (/MSH-6) "+connectCfg.getHl7Device().getHL7FacilityNameTranslated() );
			// The value "DO_NOT_OVERWRITE" leaves whatever MSH-5 the outbound message already has;
			// a null value does the same.
			if ( connectCfg.getAppNameTranslated()!=null && !connectCfg.getAppNameTranslated().equals("DO_NOT_OVERWRITE"))
			{
				_splitToComponents(terser, "/MSH-5", connectCfg.getAppNameTranslated() );
			}
			if ( connectCfg.getRecFacTranslated()!=null&&!connectCfg.getRecFacTranslated().equals("DO_NOT_OVERWRITE"))
			{
				_splitToComponents(terser, "/MSH-6", connectCfg.getRecFacTranslated() );
			}
		}
		// lastMsgID is replaced on every call before sending, so getLastMsgID returns this call's
		// id even if the send then throws.
		terser.set ("/MSH-10", lastMsgID);
		// A type part missing from MSH-9 becomes the text "null" in the key, which then matches no
		// bridge application.
		lastUsedMsgType = terser.get ("/MSH-9-1") + "_" + terser.get ("/MSH-9-2");
		if ( log.shouldLogFine() ) log.addFine ( "[Hl7Snd"+version+"] Hl7MsgType ......"+lastUsedMsgType );
		tm.stopTimer();
		// Traces the outbound message as a request taken from the queue, with error callback
		// content turned on.
		STLHL7V2Content content = new STLHL7V2Content(
				out, "RequestFromQueue", STLHL7V2Content.STLHL7V2ContentHandling.SERVER_REQUEST);
		content.setErrorCallBackContent ( true );
		log.stl().trace(content);
		
		// The swap timer brackets only the transport call, so the time for header stamping and
		// response checking stays out of it.
		TransactionTimerSwap tms = new TransactionTimerSwap("Hl7Send.processMessage", log);
		Message inbound = processMessage ( out, patPIDomain, log );
		tms.stopAndReset();
    	// Encoding the reply again costs extra time, so it only happens when FINE logging is on.
    	if (log.shouldLog(java.util.logging.Level.FINE)) 
    	{
    		log.addFine("[Hl7Snd"+version+"] received msg :");
    		log.addFine(parser.encode(inbound));
    	}

        // checkResponse throws unless MSA-1 is AA or CA, so with checkRsp the return below is only
        // reached for accepted replies.
        if (checkRsp)
        {
        	tm = log.addOrCreateTransactionTimer("checkHl7Response");
        	checkResponse(inbound,log,parser);
        	tm.stopTimer();
        }
        return inbound;
	}
	
	private Message processMessage ( Message out, String localPIDomain, ArchiveLogMessage log ) throws Exception
	{
		// Checks run in this order, so a config answering true to more than one test takes the
		// first branch; anything not v2, curl or plain HTTP goes to the V3 bridge.
		if ( connectCfg.isV2Connection() )
		{
			TransactionTimer tm = log.addOrCreateTransactionTimer("sendAndReceiveHl7-V2");
			   
			// Recorded at level OFF and followed by a sub-transaction marker, so later trace
			// entries nest under this request.
			STLHL7V2Content content = new STLHL7V2Content(
					out, "FwV2Request", STLHL7V2Content.STLHL7V2ContentHandling.CLIENT_REQUEST);
			content.add (log.stl(), STLLevel.OFF);
			content.addSubTransactionMarker(log.stl());
			
			try {
				// Blocks until the reply arrives or HAPI gives up; the finally stops the timer on
				// both paths.
				return connection.getInitiator().sendAndReceive(out);
			} finally {
				tm.stopTimer();
			}
		}
		else if ( connectCfg.isCurlConnection() )
			return sendV2OverCurl ( out, log );
		else if ( connectCfg.isPlainHttpConnection() )
			return sendV2OverPlainHttp ( out, log );
		else
		{
			// The lookup uses lastUsedMsgType from sendHl7, so this branch gives wrong results if
			// called without that step.
			@SuppressWarnings("unchecked")
			Class<? extends BridgeApplication> applicationClazz = 
				PixV2V3BridgeHL7ServerService.APPLICATION_CLASS_MAPPING.get(lastUsedMsgType);
	
			if (applicationClazz != null) 
			{
				log.addInfo("[Hl7Snd"+version+"] processMessag (Type:"+lastUsedMsgType+") with '"+applicationClazz.getName()+"' implementation using URL :"+connectCfg.getHl7Conn().getHL7HostnameTranslated() );
				// The class must offer a public constructor taking an HL7Device; isFeed is always
				// true here, so the provider organization fields are always added.
				return 
					applicationClazz.getConstructor(HL7Device.class).newInstance( 
							connectCfg.getHl7Device() 
							).processMessage (
								out, connectCfg.getHl7Conn(), false, getUpdFields(out, localPIDomain, true, log), log );
			} 
			else
				throw new Exception ( "Hl7Send.processMessage NO V3 implementation found for MsgType :"+lastUsedMsgType );
		}
	}
	
	/**
	 * Sends the encoded message as a URL-encoded "message" query parameter of a POST with no body,
	 * reads the reply through the LLP reader, requires status 200 and parses the reply text.
	 */
	public Message sendV2OverPlainHttp ( Message outM, ArchiveLogMessage log ) throws Exception
	{
		TransactionTimer tm = log.addOrCreateTransactionTimer("sendV2OverPlainHttp");
		String url = connectCfg.getV2PlainHttpUrl();
		// The prefix check is case-sensitive here, so only a lowercase "https" URL gets the
		// keystores installed.
		if ( url.startsWith("https") )
		{
			TransactionTimer tmc = tm.addChild("sendAndReceiveV2HttpPlain-setupSSL");
			setupSSL ( url, log );
			tmc.stopTimer();
		}
			
		String str = getParser().encode ( outM );
		
		HttpURLConnection con = null;
		
		TransactionTimer tmc = tm.addChild("sendAndReceiveV2HttpPlain-openConnection");
		if ( url.indexOf("?") != -1 )
			url += "&message="+URLEncoder.encode(str, "UTF-8");
		else
			url += "?message="+URLEncoder.encode(str, "UTF-8");
		
		log.finest("Connect to URL:"+url);
		con = (HttpURLConnection)new URL(url).openConnection();
		// Let the system know we wanna get back result
		con.setDoOutput(true);
		con.setDoInput(true);
		// force POST method!
		con.setRequestMethod("POST");
		
		con.connect();
		tmc.stopTimer();
		
		OutputStream outSocket = con.getOutputStream();

		InputStream inSocket = null;
		try
		{
			// Wait for the response.
			tmc = tm.addChild("sendAndReceiveV2HttpPlain-readInPutFromSocketWithLLP");
			inSocket = con.getInputStream();
			// The body is expected in LLP framing, and the cast needs the llp to hand out a
			// TmedLLPReader.
			TmedLLPReader reader = (TmedLLPReader)llp.getReader(inSocket);
			String rspTxt = reader.read().trim();
			tmc.stopTimer();
			
			log.info ( "received from input :" + rspTxt );
			//
			// alles gut ?
			int resCode = con.getResponseCode ();
			log.addInfo("Tool sendHttp rspCode :"+resCode+", msg :"+con.getResponseMessage()+", to URL :"+url );
			if ( resCode != 200 ) throw new Exception ( "sendV2OverPlainHttp rspCode != 200 ("+resCode+") , msg :"+con.getResponseMessage()+", rsp :"+rspTxt );
			
			tmc = tm.addChild("sendAndReceiveV2HttpPlain-BufferToV2Message");
			try
			{
				// A parse failure is logged with the raw reply wrapped as the message of the cause
				// and then rethrown unchanged.
				Message rsp = parser.parse(rspTxt);
				tmc.stopTimer();
				return rsp;
			}
			catch ( Exception e )
			{
				tmc.stopTimer();
				log.error ( "sendAndReceiveV2HttpPlain unable to parse message :"+e.getMessage(), 
						new Exception(rspTxt,e));
				throw e;
			}
		}
		finally
		{
			// Both streams are closed and the parent timer stopped whether the call returned or
			// threw.
			if ( outSocket != null ) outSocket.close();
			if ( inSocket != null ) inSocket.close();
			tm.stopTimer();
		}
	}
	
	/**
	 * Builds XPath and value pairs that the V3 bridge writes into its message: four header entries
	 * always, then for a feed either three nullFlavor entries or twenty-one entries from the
	 * organization code map.
	 */
	private List<Pair<String, String>> getUpdFields ( Message out, String localPIDomain, boolean isFeed, ArchiveLogMessage log ) throws Exception
	{
		TransactionTimer tm = log.addOrCreateTransactionTimer("V3-getUpdFields");
		
		// MSH-4-2 becomes the custodian id root; when it is empty a fixed default code is used, so
		// the lookup and the id below still get a value.
		String fac = new Terser(out).get("/MSH-4-2");
		if ( fac == null ) fac = "0.0.0.0.0";
		
		// Kept as the custodian name whenever "domainCodes" has no item for the facility,
		// including when MSH-4-2 was set.
		String facDsp = "MSH-4-2-IS-NULL";
		CodeItem ci = GlobalCodeMapper.getCodeMapper().getCodeItem("domainCodes", fac);
		if ( ci != null ) 
		{
			facDsp = ci.getDisplay();
			log.fine ( "[Hl7Snd"+version+"] getUpdFields use DISP '"+facDsp+"' for CODE '"+fac+"', set to PROVIDER_ORG_NAME, CUSTODIAN_ORG_NAME & PROVIDER_ORG_ID_ROOT, CUSTODIAN_ID_ROOT" );
		} else if ( log.shouldLogFine() )
			log.fine ( "[Hl7Snd"+version+"] getUpdFields CodeItem for CODE '"+fac+"' is NULL" );
		
		List<Pair<String, String>> updatableFields = new ArrayList<Pair<String, String>>();
		// One generated identifier supplies both the root and the extension of the message id.
		II ii = BasicCreator.generateUniqueUUID();

		updatableFields.add(new Pair<String, String> (
			"/*/id/@root", ii.getRoot()));
	
		updatableFields.add(new Pair<String, String> (
				"/*/id/@extension", ii.getExtension()));
	
		updatableFields.add(new Pair<String, String> (
				"/*/controlActProcess/subject/registrationEvent/custodian/assignedEntity/id/@root",
				fac ));
	
		updatableFields.add(new Pair<String, String> (
				"/*/controlActProcess/subject/registrationEvent/custodian/assignedEntity/assignedOrganization/name",
				facDsp ));
		
		// processMessage always passes true, so this early return is only reached by other
		// callers.
		if ( !isFeed )
		{
			tm.stopTimer();
			return updatableFields;
		}

		// A null domain is only logged; concatenation then makes the key "null_Organization",
		// which normally finds no map.
		if ( localPIDomain == null ) 
		{
			log.fine ( "[Hl7Snd"+version+"] getUpdFields localPIDomain == null" );
		}
		
		// A domain "DOM" looks up the code map "DOM_Organization".
		String orgKey = localPIDomain+"_Organization";
		log.fine ( "[Hl7Snd"+version+"] getUpdFields, try to acces CodeMap '"+orgKey+"'" );
		
		CodeMap cm = GlobalCodeMapper.getCodeMapper().getCodeMap(orgKey);
		// Without a map the provider organization, contact party and contact person are each
		// marked with nullFlavor "NI" rather than filled.
		if ( cm == null )
		{
			log.fine ( "[Hl7Snd"+version+"] getUpdFields NO codeMap found for key '"+orgKey+"', use PROVIDER_ORG_NULL_FLAVOR & CONTACT_PARTY_NULL_FLAVOR & CONTACT_PERSON_NULL_FLAVOR" );
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/@nullFlavor",
					"NI"));
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/contactParty/@nullFlavor",
					"NI"));
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/contactParty/contactPerson/@nullFlavor",
					"NI"));
		} else {
			
			log.fine ( "[Hl7Snd"+version+"] getUpdFields codeMap with key '"+orgKey+"' found" );
			
			// Each value comes from getCmValue, so a key missing from the map yields a pair with a
			// null value rather than a skipped entry.
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/id/@root",
					getCmValue(cm,"PROVIDER_ORG_ID_ROOT", log) ));
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/name",
					getCmValue(cm,"PROVIDER_ORG_NAME", log) ));
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/id/@extension",
					getCmValue(cm,"PROVIDER_ORG_ID_EXTENSION", log) ));
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/id/@assigningAuthorityName",
					getCmValue(cm,"PROVIDER_ORG_ID_ASS_AUTH_NAME", log) ));
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/code/@code",
					getCmValue(cm,"PROVIDER_ORG_CODE", log) ));
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/code/@codeSystem",
					getCmValue(cm,"PROVIDER_ORG_CODE_SYSTEM", log) ));
			
			//**********
			// Contact Party
			//**********
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/contactParty/id/@extension",
					getCmValue(cm,"CONTACT_PARTY_ID_EXTENSION", log) ));
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/contactParty/id/@root",
					getCmValue(cm,"CONTACT_PARTY_ID_ROOT", log) ));
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/contactParty/id/@assigningAuthorityName",
					getCmValue(cm,"CONTACT_PARTY_ID_ASS_AUTH_NAME", log) ));
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/contactParty/code/@code",
					getCmValue(cm,"CONTACT_PARTY_CODE", log) ));
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/contactParty/code/@codeSystem",
					getCmValue(cm,"CONTACT_PARTY_CODE_SYSTEM", log) ));
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/contactParty/addr/streetAddressLine",
					getCmValue(cm,"CONTACT_PARTY_ADDR_STRT_ADRR_LINE", log) ));
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/contactParty/addr/city",
					getCmValue(cm,"CONTACT_PARTY_ADDR_CITY", log) ));
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/contactParty/addr/state",
					getCmValue(cm,"CONTACT_PARTY_ADDR_STATE", log) ));
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/contactParty/addr/postalCode",
					getCmValue(cm,"CONTACT_PARTY_ADDR_POSTAL_CODE", log) ));
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/contactParty/addr/country",
					getCmValue(cm,"CONTACT_PARTY_ADDR_COUNTRY", log) ));
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/contactParty/telecom/@value",
					getCmValue(cm,"CONTACT_PARTY_TELECOM_VALUE", log) ));
			
			//**********
			// Contact Person
			//**********
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/contactParty/contactPerson/name/prefix",
					getCmValue(cm,"CONTACT_PERSON_NAME_PREFIX", log) ));
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/contactParty/contactPerson/name/suffix",
					getCmValue(cm,"CONTACT_PERSON_NAME_SUFFIX", log) ));
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/contactParty/contactPerson/name/given",
					getCmValue(cm,"CONTACT_PERSON_NAME_GIVEN", log) ));
			
			updatableFields.add(new Pair<String, String> (
					"/*/controlActProcess/subject/registrationEvent/subject1/patient/providerOrganization/contactParty/contactPerson/name/family",
					getCmValue(cm,"CONTACT_PERSON_NAME_FAMILY", log) ));
		}
		
		tm.stopTimer();
		return updatableFields;
	}
	
	/**
	 * Returns null when the map or the key is missing; the value is only logged at FINEST, though
	 * through the fine method.
	 */
	private String getCmValue ( CodeMap cm, String key, ArchiveLogMessage log )
	{
		String val = null;
		if ( cm != null )
		{
			CodeItem ci = cm.getCodeItem(key);
			if ( ci != null ) val = ci.getValue();
		}
		if ( log.shouldLogFinest() ) log.fine ( "[Hl7Snd"+version+"] getUpdFields getCmValue for key '"+key+"', value :"+val );
		return val;
	}
	
	/**
	 * Does nothing for URLs not starting with "https:" in any case; otherwise it builds key and
	 * trust managers from the device keystores and installs them through HttpsSocketSetup.
	 */
	public void setupSSL ( String url, ArchiveLogMessage log ) throws Exception
	{
		if ( !url.toLowerCase().startsWith("https:") )
		{
			log.addFine ( "[Hl7Snd"+version+"] setupSSL NO ssl is used for url :"+url );
			return;
		}
		else
		{
			log.addFine ( "[Hl7Snd"+version+"] setupSSL for url :"+url );
		}
		KeyManager [] km = getPrivateKeyManager();
		TrustManager [] tm = getTrustedKeyManager();

		HttpsSocketSetup.getInstance().setupSSL(km, tm);
	}
	
	/**
	 * Needs a keystore binary and a password that is not blank; whitespace alone counts as missing
	 * and throws before any keystore is opened.
	 */
	private KeyManager [] getPrivateKeyManager () throws Exception
	{
		if ( connectCfg.getHl7Device().getHL7PrivateKeystoreBinary()==null )
			throw new Exception ( "["+"Hl7Snd"+version+"] getPrivateKeyManager PrivateKeystoreBinary == null " );
		if ( 
				connectCfg.getHl7Device().getHL7PrivateKeystorePassword() == null ||
				connectCfg.getHl7Device().getHL7PrivateKeystorePassword().trim().length() == 0 ) 
			throw new Exception ( "["+"Hl7Snd"+version+"] getPrivateKeyManager PrivateKeystorePassword == null " );
		return HttpsSocketSetup.getInstance().getPrivateKeyManager(
				connectCfg.getHl7Device().getHL7PrivateKeystoreBinary(), 
				connectCfg.getHl7Device().getHL7PrivateKeystorePassword().toCharArray()
		);
	}

	/**
	 * Uses the same rules as getPrivateKeyManager, applied to the trusted keystore.
	 */
	private TrustManager [] getTrustedKeyManager () throws Exception
	{
		if ( connectCfg.getHl7Device().getHL7TrustedKeystoreBinary()==null )
			throw new Exception ( "["+"Hl7Snd"+version+"] getTrustedKeyManager TrustedKeystoreBinary == null " );
		if ( 
				connectCfg.getHl7Device().getHL7TrustedKeystorePassword() == null ||
				connectCfg.getHl7Device().getHL7TrustedKeystorePassword().trim().length() == 0 ) 
			throw new Exception ( "["+"Hl7Snd"+version+"] getTrustedKeyManager TrustedKeystorePassword == null " );
		return HttpsSocketSetup.getInstance().getTrustedKeyManager(
				connectCfg.getHl7Device().getHL7TrustedKeystoreBinary(), 
				connectCfg.getHl7Device().getHL7TrustedKeystorePassword().toCharArray()
		);
	}

	/**
	 * msgId is newly generated each time sendHl7 is called &
	 * can be accessed by this method
	 * 
	 * @return the last generated message id
	 */
	public String getLastMsgID() 
	{
		// Null until the first sendHl7 call.
		return lastMsgID;
	}
	
	/**
	 * Reads MSA-1 and returns only for AA or CA; otherwise it takes the text from ERR-8, throws
	 * DDFException when ERR-3-1 or ERR-1-4 holds "DDF", and else throws HL7Exception with the code
	 * and text, such as "AE Unknown key".
	 */
	public static void checkResponse(Message inbound,DtoOutputListner log, GenericParser parser) throws Exception 
	{
		if (log.shouldLog(java.util.logging.Level.FINE)) log.fine("[Hl7Snd] checkResponse: responseMsg= "+parser.encode(inbound));
		// Field 1, repetition 0 of MSA is the acknowledgment code; the cast needs that field to be
		// a primitive type.
		AbstractPrimitive m = (AbstractPrimitive) ((AbstractSegment) inbound.get("MSA")).getField(1, 0);
		if (log.shouldLog(java.util.logging.Level.FINE)) log.fine("[Hl7Snd] checkResponse: received ACK-Status: "+ m.getValue());
		if (m.getValue().equals("AA") || m.getValue().equals("CA")) {
			log.info("[Hl7Snd] checkResponse is '"+m.getValue()+"' -> success !");
		} else {
			log.error("[Hl7Snd] checkResponse is NOT 'AA' or 'CA' -> failed !, rsp Value :"+m.getValue());
			Segment seg = (Segment) inbound.get("ERR");
			String errMsg = null;
	// With no ERR segment the DDF checks are skipped and the text falls back to MSA-3.
	if (seg != null) {
			errMsg = Terser.get(seg, 8, 0, 1, 1);
			// The DDF checks use ERR-3-1 first and then ERR-1-4; both throw with the ERR-8 text,
			// which may be null.
			if ("DDF".equals(Terser.get(seg, 3, 0, 1, 1))) {
			throw new DDFException(errMsg);
		} else if ("DDF".equals(Terser.get(seg, 1, 0, 4, 1))) {
			throw new DDFException(errMsg);
		}
}
	// MSA-3 is used only when ERR was absent or ERR-8 was empty.
	if (errMsg == null) {          
	 Segment msa = (Segment) inbound.get("MSA");
	errMsg =  Terser.get(msa, 3, 0, 1, 1);
	}
			log.error("[Hl7Snd] checkResponse: errMsg: "+errMsg);
			throw new HL7Exception(m.getValue()+" " + errMsg);
		}
	}
	
	// Known PixQuery error responses (domain or patient id not recognized)
	// are not treated as errors, false is returned instead.
	public static boolean checkPixQueryResponse(Message inbound, ArchiveLogMessage log, GenericParser parser) throws Exception 
	{ 
		// Only AA counts as success here; unlike checkResponse, CA goes on to the error checks.
		AbstractPrimitive m = (AbstractPrimitive) ((AbstractSegment) inbound.get("MSA")).getField(1, 0);
		log.addInfo("[Hl7Snd] checkPixQueryResponse, received >"+m.getValue());
		if ( m.getValue().equals("AA") )
		{
			log.addFine("[Hl7Snd] received 'AA', success!");
			return true;
		}
		
		Terser terser = new Terser ( inbound );
		
		boolean error = true;
		// ERR-2 is compared component by component, so "QPD^1^4" matches this branch and
		// "QPD^1^3^1^4" matches the third.
		if ( "QPD".equals (terser.get("/ERR-2-1")) &&
			 "1".equals(terser.get("/ERR-2-2")) &&
			 "4".equals(terser.get("/ERR-2-3")) )
		{
			log.addFine("[Hl7Snd] checkPixQueryResponse.REQUESTED_DOMAINS_NOT_RECOGNIZED..... no error !!");
			error = false;
		}
		else if ( "QPD".equals (terser.get("/ERR-2-1")) &&
				  "1".equals(terser.get("/ERR-2-2")) &&
				  "3".equals(terser.get("/ERR-2-3")) &&
				  "1".equals(terser.get("/ERR-2-4")) &&
				  "1".equals(terser.get("/ERR-2-5")) ) 
		{
			log.addFine("[Hl7Snd] checkPixQueryResponse.PAT_ID_NOT_RECOGNIZED..... no error !!");
			error = false;
		}
		else if ( "QPD".equals (terser.get("/ERR-2-1")) &&
				  "1".equals(terser.get("/ERR-2-2")) &&
				  "3".equals(terser.get("/ERR-2-3")) &&
				  "1".equals(terser.get("/ERR-2-4")) &&
				  "4".equals(terser.get("/ERR-2-5")) )
		{
			log.addFine("[Hl7Snd] checkPixQueryResponse.IDENTIFICATION_DOMAIN_NOT_RECOGNIZED..... no error !!");
			error = false;
		}
		// The text prefers MSA-3 and falls back to ERR-8, the reverse of checkResponse.
		if ( error )           
		{                   
			Segment msa = (Segment) inbound.get("MSA");
			String errMsg =  Terser.get(msa, 3, 0, 1, 1);                        
			if ( errMsg == null )
			{
				Segment seg = (Segment) inbound.get("ERR");
				errMsg = Terser.get(seg, 8, 0, 1, 1);
			}
			// The whole reply is logged as an error before throwing, because the exception carries
			// only the code and text.
			log.addError(parser.encode(inbound));
			throw new Exception("ACK status :"+m.getValue()+ ", " +errMsg);
		}
		else
		{
			log.addFine("[Hl7Snd] checkPixQueryResponse was not 'AA' but known PixQuery Errors happened (REQUESTED_DOMAINS_NOT_RECOGNIZED,PAT_ID_NOT_RECOGNIZED,IDENTIFICATION_DOMAIN_NOT_RECOGNIZED) ");
			log.addInfo(parser.encode(inbound));
			return false;
		}
	}
	
	
	/**
	 * Uses one config as both sender and receiver and connects directly, without a service or
	 * transaction.
	 */
	public void connect(SpiritHL7ConnectionCfg conn, ArchiveLogMessage log) throws Exception 
	{
		connect(conn,conn,log,null,null);
	}
	
	/**
	 * A non-null service or transaction routes the socket setup through VHMCallBack.
	 */
	public void connect ( SpiritHL7ConnectionCfg conn, ArchiveLogMessage log, String service, String transaction )
		throws Exception
	{
		connect(conn,conn,log,service,transaction);
	}
	
	/**
	 * The sender config supplies the socket factory and the receiver config supplies host, port
	 * and connection type; V3, plain HTTP and curl only set version and return without opening a
	 * socket.
	 */
	private void connect ( 
			SpiritHL7ConnectionCfg sndConnCfg, SpiritHL7ConnectionCfg recConnCfg,
			ArchiveLogMessage log, String service, String transaction ) throws Exception
	{
		log.addInfo("[Hl7Snd] connect to :"+recConnCfg.getHl7Conn().getHL7HostnameTranslated()+
				":"+recConnCfg.getHl7Conn().getHL7Port() );
		
		if ( recConnCfg.isV3Connection() )
		{
			version = "_v3";
			log.addInfo("["+"Hl7Snd"+version+"] found V3Connection :"+recConnCfg.getHl7Conn().getHL7HostnameTranslated() );
			return;
		}
		else if ( recConnCfg.getConnectionType() == SpiritHL7ConnectionCfg.Hl7ConnectionType.V2_HTTP_PLAIN )
		{
			version = "_v2HttpPlain";
			log.addInfo("["+"Hl7Snd"+version+"] found V2_HTTP_PLAIN :"+recConnCfg.getHl7Conn().getHL7HostnameTranslated() );
			// Plain HTTP replies are read through the llp, so its read and write logs are set even
			// though no Connection is built.
			llp.setLogOnWrite(log);
			llp.setLogOnRead(log);
			return;
		}
		else if ( recConnCfg.getConnectionType() == SpiritHL7ConnectionCfg.Hl7ConnectionType.CURL )
		{
			version = "_curl";
			log.addInfo("["+"Hl7Snd"+version+"] found CURL :"+recConnCfg.getHl7Conn().getHL7HostnameTranslated() );
			return;
		}
		
		version = "_v2";
		HL7ServerSocketFactory hl7Fac =
				HL7SocketFactoryCreator.getFactory (
				sndConnCfg.getHl7Device(), sndConnCfg.getHl7Conn() );

		// Final so the anonymous callback below can capture it.
		final int port = recConnCfg.getHl7Conn().getHL7Port();
		
		// Connects directly only when both are null; one non-null value is enough to use the
		// callback.
		if ( service == null && transaction == null )
			socket = hl7Fac.createSocket ( 
					 recConnCfg.getHl7Conn().getHL7HostnameTranslated(), recConnCfg.getHl7Conn().getHL7Port() );
		else
		{
		   if ( log.shouldLog(Level.FINE) ) log.addFine("["+"Hl7Snd"+version+"] connect over VHMCallBack ......");
		   // VHMCallBack supplies the host name and a suggested timeout; a timeout of zero or less
		   // leaves the socket's read timeout unchanged.
		   VHMCallBack<Socket> vhmCallBack = new VHMCallBack < Socket > () 
		   {
			   @Override
			   protected Socket yourConnect ( String hostName, int suggestedTimeOut )
					   throws Exception 
			   {
				   socket = hl7Fac.createSocket ( hostName, port );
				   if ( suggestedTimeOut > 0 )
					   socket.setSoTimeout ( suggestedTimeOut );
				   return socket;
			   }
		   };
		   // The callback also assigns the field, and the returned socket is stored again here.
		   socket = vhmCallBack.connect(service, transaction, 
				   recConnCfg.getHl7Conn().getHL7HostnameTranslated() );
		}
		
		llp.setLogOnWrite(log);
		llp.setLogOnRead(log);
		
		// The Connection wraps the shared parser, llp and socket, and activate starts it so that
		// processMessage can use its initiator.
		connection = new Connection(parser, llp, socket);
		connection.activate();
	}

	/**
	 * Decodes raw LLP-framed bytes with the llp's read log, without needing an open connection.
	 */
	public String readMessage(byte [] dataFile ) throws LLPException
	{
		return new TmedLLPDecoder ( llp.getLogOnRead() ).decode ( dataFile );
	}

	/**
	 * Closes the Connection before the socket; an IOException is printed and not rethrown.
	 */
	public void closeConnection() 
	{
		try 
		{
			if (connection != null) connection.close();
			if ( socket != null ) socket.close();
		} 
		catch (IOException e) 
		{
			System.err.println("IOException by closing Hl7Connection "+e.getMessage());
		}
	}
	
	
	/**
	 * Splits on "^": a single part sets the whole field, otherwise each non-blank part sets
	 * component i+1, so "APP^^FAC" sets MSH-3-1 and MSH-3-3 and leaves MSH-3-2 as it was.
	 */
	private static void _splitToComponents ( Terser t, String seqfield, String val ) throws HL7Exception
	{
		String [] sa = val.split("\\^");
	    
		int amount = sa.length;
		// String.split drops trailing empty parts, so "APP^" gives one part and sets the whole
		// field to "APP".
		if ( amount == 1 )
		{
			t.set ( seqfield, sa[0] );
			return;
		}
			
		for ( int i = 0; i < amount; i++ )
		{
			String token = sa[i];
			if ( token != null && token.trim().length() > 0 )
					t.set ( seqfield + "-" + (i + 1), token );
		}
	}
	
	
	/**
	 * Takes a command template from the connection's host name, swaps in the message or a
	 * temporary file path, runs the command, and parses its trimmed output as the reply.
	 */
	public Message sendV2OverCurl ( Message outM, ArchiveLogMessage log )
		throws Exception
	{
		TransactionTimer tm = log.addOrCreateTransactionTimer("sendV2OverPlainHttp");

		String curl = connectCfg.getHl7Conn().getHL7HostnameTranslated();
		TransactionTimer t = tm.addChild("parser.encode");
		String str = getParser().encode ( outM );
		t.stopTimer();
		
		File f = null;
		// the command's arguments are split from the template, so the message stays one argument
		String[] cmd = curl.trim().split("\\s+");
		// $MessageBuffer takes priority when both placeholders appear; with neither, the command
		// runs as written.
		if ( curl.indexOf("$MessageBuffer") != -1 )
			for ( int i = 0; i < cmd.length; i++ )
				cmd[i] = cmd[i].replaceAll("\\$MessageBuffer",Matcher.quoteReplacement(str));
		else if ( curl.indexOf("$MessageFile") != -1 )
		{
			// The file name comes from a GUID generated for the message, inside tmpDir.
			f = new File ( tmpDir, Utilities.generateGUID(outM) );
			for ( int i = 0; i < cmd.length; i++ )
				cmd[i] = cmd[i].replaceAll("\\$MessageFile",Matcher.quoteReplacement(f.getAbsolutePath()));
			OutputStream out = null;
			try {
				out = new FileOutputStream(f);
				// getBytes uses the platform default charset to write the file.
				out.write(str.getBytes());
			} finally {
				if ( out != null ) out.close();
			}
		}
		
		try
		{
			log.addInfo("["+"Hl7Snd"+version+"] processMessag using "+String.join(" ", cmd) );
			t = tm.addChild("processWithCurl");
			
			String rspTxt = RunntimeUtil.doExec ( cmd,null,false,"processHl7UsingCurl", null ).trim();
			
			t.stopTimer();
			
			log.info ( "received from input :" + rspTxt );
			
			t = tm.addChild("praser.parse");
			Message rsp = parser.parse(rspTxt);
			t.stopTimer();
			return rsp;
		}
		finally
		{
			// The temporary file is deleted even if the command or parsing fails.
			if ( f != null ) f.delete();
		}
	}

	public TmedLowerLayerProtocol getLlp() 
	{
		return llp;
	}

	/**
	 * Swapping the llp after connect does not change the one already held by the Connection.
	 */
	public void setLlp(TmedLowerLayerProtocol llp) 
	{
		this.llp = llp;
	}
	
	public String getLastUsedMsgType ()
	{
		return lastUsedMsgType;
	}
	
	public GenericParser getParser ()
	{
		return parser;
	}

	/**
	 * Shows the placeholder replacement used in sendV2OverCurl, printing the substituted URL and
	 * the placeholder's position, which is 12.
	 */
	public static void main ( String [] args ) throws Exception
	{
		String stra = "http://123a<$MessageBuffer>123adf".replaceAll("\\$MessageBuffer", "HELLO");
		System.out.println ( stra );
		System.out.println ( "http://123a<$MessageBuffer>123adf".indexOf("$MessageBuffer") );
	}
}
