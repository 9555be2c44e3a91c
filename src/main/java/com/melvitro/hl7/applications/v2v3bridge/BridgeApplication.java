/*
 * Bridges an inbound HL7 v2 message to an HL7 v3 web-service call and back. The one-argument
 * processMessage logs the request and passes it, with the connection from getConnection() and the
 * normalizeIDs system flag, to the subclass's execute(). It then copies routing, control-ID and
 * charset header fields from the request into the reply and logs the reply. Each constructor
 * reloads a static mapper configuration that all instances share, so subclasses read it only after
 * super() returns. setConsumerConnection prepares a v3 client with its endpoint, TLS settings when
 * the URL is https, audit settings and the shared log message.
 */
package com.melvitro.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.EncodingCharacters;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.configuration.hl7.dataobjects.PixMatching;
import com.spirit.generalpurpose.utils.cfg.SSysCfgImpl;
import com.spirit.hl7.charset.CharsetMapper;
import com.spirit.hl7v2.stl.STLHL7V2Content;
import com.spirit.hl7v3.clients.AuditClientConfiguration;
import com.spirit.hl7v3.clients.HL7ClientException;
import com.spirit.hl7v3.clients.PamV3Consumer;
import com.spirit.hl7v3.clients.PdqV3Consumer;
import com.spirit.hl7v3.clients.PixV3Consumer;
import com.spirit.hl7v3.clients.PixV3NotificationConsumer;
import com.spirit.hl7v3.clients.V3Client;
import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.mapping.configuration.ConfigurationParser;
import com.spirit.hl7v3.mapping.configuration.MapperConfiguration;
import com.spirit.hl7v3.ssl.SSLConfiguration;
import com.spirit.hl7v3.util.CommandUtils;
import com.spirit.hl7v3.util.Hl7V2MsgIDGenerator;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.ws.BindingProvider;

public abstract class BridgeApplication extends DefaultApplication {

	/**
	 * Resolved once at class load from the spiritCfgDir system property, falling back to a
	 * relative "spiritCfg" directory; setting the property later has no effect.
	 */
	private static final String CONFIGURATION_FILE_PATH = System.getProperty("spiritCfgDir", "spiritCfg") + "/hl7/mapping/mapperConf.xml";
	
	/**
	 * Shared by every bridge instance: each constructor that parses the file overwrites it for all
	 * of them, and a missing or unparsable file leaves the previous value, which is null until a
	 * load succeeds.
	 */
	protected static MapperConfiguration mapperConfiguration;
	
	/**
	 * Read once at class load; only the single-argument processMessage passes this flag on to
	 * execute.
	 */
	private static boolean normalizeIDs = Boolean.parseBoolean( System.getProperty("normalizeIDs", "false") );
	
	protected HL7Device device_config;
	
	protected AuditLogger logger = null;
	
	/**
	 * The audit logger is named after the device, and the outcome of the configuration load goes
	 * into one log entry written at the end.
	 */
	public BridgeApplication(HL7Device deviceConfiguration){
		device_config = deviceConfiguration;
		logger = LogFactory.getAuditLogger(device_config.getHL7DeviceName());
		ArchiveLogMessage log_message = new ArchiveLogMessage(new Action("BRIDGE APPLICATION START"), "Loading Bridge Configuration", logger);
		log_message.addInfo( CommandUtils.currentTime() + ":[OK] Loading Configuration Files." );	
		File configFile = new File(CONFIGURATION_FILE_PATH);
		// A missing file is only logged as a warning, so construction goes on and the static
		// configuration keeps its current value.
		if(configFile.exists() == false){
			log_message.addWarn(CommandUtils.currentTime() + ":[ERROR]BridgeApplication.start: Configuration file, " + configFile.getAbsolutePath() + ", not found. Default file will be used.");
		}else{
			try{
				mapperConfiguration = ConfigurationParser.parseConfigurationFile(CONFIGURATION_FILE_PATH);
				log_message.addInfo(CommandUtils.currentTime() + ":[OK]BridgeApplication.start: Configuration file, " + configFile.getAbsolutePath() + ",  will be used.");					
			}catch(Exception e){
				// Any parse failure is caught and logged here rather than thrown, so a broken file
				// never stops the application from being created.
				log_message.addError(CommandUtils.currentTime() + ":[ERROR]BridgeApplication.start: Loading configuration file failed. Default file will be used.",e);	
			}
		}
		log_message.log();	
	}

	/**
	 * Defines the processing flow of a message. A variety of logging information can be written in an ArchiveLogMessage and the description field is used as a tag for the processing mildstone.
	 * @param in
	 * @param conn
	 * @param normalizeIDs
	 * @param updatableFields
	 * @param log_message will be logged after the end of the message processing!
	 * @return
	 * @throws ApplicationException
	 */
	public abstract Message execute(Message in, HL7NetworkConnection conn, boolean normalizeIDs, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) throws ApplicationException;
	
	/**
	 * sets some fields on the output message equal to the input message.
	 * @param in
	 * @param conn
	 * @param normalizeIDs
	 * @param updatableFields
	 * @param log_message
	 * @return
	 * @throws ApplicationException
	 */
	public Message processMessage(Message in, HL7NetworkConnection conn, boolean normalizeIDs, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) throws ApplicationException {
		// A null result from execute skips the header copy and is returned to the caller as is.
		Message ret = execute(in, conn, normalizeIDs, updatableFields, log_message);
		if (ret != null) setInboundFields(ret, in);
		return ret;
	}
	
	@Override
	public Message processMessage(Message in) throws ApplicationException {
		long start_millis = System.currentTimeMillis();
		
		ArchiveLogMessage log_message = new ArchiveLogMessage(new Action(getAction()), null, logger);
		Message ret = null;
		try {
			logHL7MessageRequest(in, log_message);
			// updatableFields is always null on this path; only the normalizeIDs system flag and
			// the subclass connection are supplied.
			ret = processMessage(in, getConnection(), normalizeIDs, null, log_message);
		} finally {
			if (ret != null) logHL7MessageResponse(ret, log_message);
			log_message.addInfo( CommandUtils.currentTime() + ":[OK]" + getAction() + " end in " + (System.currentTimeMillis()-start_millis) + " ms");
			log_message.log();
		}
		
		return ret;
	}
	
	protected abstract HL7NetworkConnection getConnection() throws ApplicationException;

	protected abstract String getAction();
	
	/**
	 * Any Throwable, for example a malformed URL from the connection's hostname, is wrapped in a
	 * plain Exception with the original as its cause.
	 */
	protected void setConsumerConnection(V3Client consumer, HL7Device device, HL7NetworkConnection connection, ArchiveLogMessage t) throws Exception{			
		try{
			consumer.setEndpoint( new URL(connection.getHL7HostnameTranslated()) );

			t.addInfo( CommandUtils.currentTime() + ":[OK]Util.setConsumerConnection: URL Configured to:" + connection.getHL7HostnameTranslated() );
			t.addFine( CommandUtils.currentTime() + ":[OK]Util.setConsumerConnection: used HL7Connection: " + connection);
			if(connection.getHL7HostnameTranslated().toLowerCase().startsWith("https")){
				t.addInfo( CommandUtils.currentTime() + ":[OK]Util.setConsumerConnection: SETUP SECURE CFG" );
				consumer.setSSLConfiguration(createSecureConfiguration(connection, device));
			}
			
			// Auditing is switched on only for devices that enable it; the repository settings
			// come from the shared AuditRepositoryClientConfiguration instance and the v2 audit
			// format is turned off.
			if(device.isHL7AuditLog()){
				t.addInfo( CommandUtils.currentTime() + ":[OK]Util.setConsumerConnection: SETUP AUDIT CLIENT CFG" );
				consumer.setAuditEnabled(true);	
				AuditClientConfiguration auditConfiguration = new AuditClientConfiguration();
				auditConfiguration.setAuditSourceIdentifier(device.getHL7DeviceName());
				auditConfiguration.setEntrepriseIdentifier("Example Vendor");
				auditConfiguration.setUseV2format(false);
				auditConfiguration.setAuditRepositoryConfiguration(AuditRepositoryClientConfiguration.getInstance());				
				consumer.setAuditConfiguration(auditConfiguration);	
			}
			// SOAP traffic is written into the same log message as the rest of the exchange.
			consumer.getSoapLoggingHandler().setLogger(t);
		}catch(Throwable e){
			throw new Exception("Unable to set Consumer Connection properties!", e);	
		}
	}

	
	/**
	 * Cipher suites come from the connection, while the private and trusted keystores and their
	 * passwords come from the device.
	 */
	private SSLConfiguration createSecureConfiguration(HL7NetworkConnection connection, HL7Device device){ 
		SSLConfiguration secureConfiguration = new SSLConfiguration();
		secureConfiguration.setCiphersuites(connection.getHL7CipherSuite());
		secureConfiguration.setPrivateCertificate(device.getHL7PrivateKeystoreBinary());
		secureConfiguration.setPrivateCertificatePassword(device.getHL7PrivateKeystorePassword());
		secureConfiguration.setTrustedCertificate(device.getHL7TrustedKeystoreBinary());
		secureConfiguration.setTrustedCertificatePassword(device.getHL7TrustedKeystorePassword());

		return secureConfiguration;
	}
	
	/**
	 * Swaps sender and receiver: the request's MSH-5/MSH-6 become the reply's MSH-3/MSH-4 and its
	 * MSH-3/MSH-4 become MSH-5/MSH-6, each copying the first three components.
	 */
	protected void setInboundFields(Message out, Message in) throws ApplicationException {
		try {
			// some headers are the same no matter what
			Terser terserOUT = new Terser(out);
			Segment inboundMSH = (Segment)in.get("MSH");
			// Terser.get(segment, field, repetition, component, subcomponent): here field 5, first
			// repetition, component 1, subcomponent 1.
			terserOUT.set("/MSH-3-1", Terser.get(inboundMSH, 5, 0, 1, 1));
			terserOUT.set("/MSH-3-2", Terser.get(inboundMSH, 5, 0, 2, 1));
			terserOUT.set("/MSH-3-3", Terser.get(inboundMSH, 5, 0, 3, 1));
			
			terserOUT.set("/MSH-4-1", Terser.get(inboundMSH, 6, 0, 1, 1));
			terserOUT.set("/MSH-4-2", Terser.get(inboundMSH, 6, 0, 2, 1));
			terserOUT.set("/MSH-4-3", Terser.get(inboundMSH, 6, 0, 3, 1));
			
			terserOUT.set("/MSH-5-1", Terser.get(inboundMSH, 3, 0, 1, 1));
			terserOUT.set("/MSH-5-2", Terser.get(inboundMSH, 3, 0, 2, 1));
			terserOUT.set("/MSH-5-3", Terser.get(inboundMSH, 3, 0, 3, 1));
			
			terserOUT.set("/MSH-6-1", Terser.get(inboundMSH, 4, 0, 1, 1));
			terserOUT.set("/MSH-6-2", Terser.get(inboundMSH, 4, 0, 2, 1));
			terserOUT.set("/MSH-6-3", Terser.get(inboundMSH, 4, 0, 3, 1));
			
			// Only for ADT requests, the trigger-event component MSH-9-2 is copied into the reply.
			if(in.getName().startsWith("ADT")){
				terserOUT.set("/MSH-9-2", Terser.get(inboundMSH, 9, 0, 2, 1));
			}

			// Every reply gets a freshly generated control ID instead of reusing the request's.
			terserOUT.set("/MSH-10", Hl7V2MsgIDGenerator.instance().createNewMsgID()); 
			

			// When the request has no MSH-18 repetitions, the system's primary encoding, and the
			// alternate if one is configured, are mapped to HL7 names; otherwise each repetition
			// is copied, so two inbound values fill MSH-18(0) and MSH-18(1).
			int charsetCount = inboundMSH.getField(18).length;
			if (charsetCount == 0) {
				terserOUT.set("/MSH-18(0)", CharsetMapper.java2hl7(SSysCfgImpl.instance().getHL7Encoding()));
				if (SSysCfgImpl.instance().getHL7AlternateEncoding() != null) 
					terserOUT.set("/MSH-18(1)", CharsetMapper.java2hl7(SSysCfgImpl.instance().getHL7AlternateEncoding()));
			} else {
				for (int k=0; k < charsetCount; k++) {
					terserOUT.set("/MSH-18("+k+")", Terser.get(inboundMSH, 18, k, 1, 1));
				}
			}
			
			terserOUT.set("/MSH-20", Terser.get(inboundMSH, 20, 0, 1, 1));
			// MSA-2 receives the request's MSH-10 so the reply acknowledges that control ID.
			terserOUT.set("/MSA-2", Terser.get(inboundMSH, 10, 0, 1, 1));
			
		}
		catch (Exception e) {
			// Any Terser or parsing failure is reported as one ApplicationException with the cause
			// attached.
			throw new ApplicationException("Unable to set Header attributes", e);
		}
	}

	/**
	 * Maps universal ID to identifier type for each PIX identity source; returns null when the
	 * device has no PIX extension or no sources. With the sample value, component 3 splits on "&"
	 * to give "2.16.840.1.113883.3.28" at index 1 and component 4 is "PI", so that pair is stored.
	 * Values with fewer than five components, or a fourth component without "&", are skipped, and
	 * a repeated key keeps the last value.
	 */
	protected Hashtable<String, String> getDomainIdTypeList(HL7Device deviceConfig){
		Hashtable<String, String> ret = null;
		String[] components = null;
		String[] subComponents = null;
		
		if(deviceConfig.getPixExtension() != null && deviceConfig.getPixExtension().getPixIdentitySources() != null){
			ret = new Hashtable<String, String>();
			//AD:CAT^^^&2.16.840.1.113883.3.28&ISO-123456789^PI^GRP1
			PixMatching[] sourceDomains = deviceConfig.getPixExtension().getPixIdentitySources();	
			for(int i = 0; i < sourceDomains.length; i++){
				components = PipeParser.split(sourceDomains[i].getPixMatchingValue(), "^");
				if(components.length > 4){
					subComponents = PipeParser.split(components[3], "&");
					if(subComponents.length > 1){
						ret.put(subComponents[1], components[4]);
					}
				}
			}
		}
		return ret;
	}
	
	private void logHL7MessageRequest(Message message, ArchiveLogMessage t) {
		logHL7Message(message, getAction() + " Request", true, t);
	}

	private void logHL7MessageResponse(Message message, ArchiveLogMessage t) {
		logHL7Message(message, getAction() + " Response", false, t);
	}

	/**
	 * STL and plain-text logging are switched independently; an encoding failure becomes a
	 * RuntimeException, so a request that cannot be encoded stops processing before execute is
	 * called.
	 */
	private void logHL7Message(Message message, String description, boolean isRequest, ArchiveLogMessage t) {
		if (ArchiveLogMessage.useSTL()) {
			if (isRequest)
				t.stl().addRequestContent(new STLHL7V2Content(message, description, STLHL7V2Content.STLHL7V2ContentHandling.SERVER_REQUEST));
			else
				t.stl().addResponseContent(new STLHL7V2Content(message, description, STLHL7V2Content.STLHL7V2ContentHandling.RESPONSE));
		}
		if (ArchiveLogMessage.useAL()) {
			try {
				t.addInfo(CommandUtils.currentTime() + ": " + description + ":\n" + PipeParser.encode(message, EncodingCharacters.getInstance(message)));
			} catch (HL7Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Adds the HTTP header Username: BRIDGE to the request context of the port that matches the
	 * client's type; a client of any other type gets no header.
	 */
	public static void setUser(V3Client client)throws HL7ClientException{
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		headers.put("Username", Collections.singletonList("BRIDGE"));
		if(client instanceof PixV3Consumer){
			((BindingProvider)client.getPIXManagerPort()).getRequestContext().put("javax.xml.ws.http.request.headers", headers);
		}else if(client instanceof PdqV3Consumer){
			((BindingProvider)client.getPDQSupplierPort()).getRequestContext().put("javax.xml.ws.http.request.headers", headers);
		}else if(client instanceof PamV3Consumer){
			((BindingProvider)client.getPEConsumerPort()).getRequestContext().put("javax.xml.ws.http.request.headers", headers);
		}else if(client instanceof PixV3NotificationConsumer){
			((BindingProvider)client.getPIXConsumerPort()).getRequestContext().put("javax.xml.ws.http.request.headers", headers);
		}		
	}	
	
}
