/*
 * Builds HL7 listener servers for one configured device, one for each network connection whose
 * host resolves to this machine. It first applies the device's log level to its audit loggers. For
 * each local connection it then creates an HL7Server, applies any TLS cipher suites, and registers
 * one application per configured message type through the HL7Service. It also turns off validation
 * for listed primitive types through JVM system properties, and returns the collected servers.
 */
package com.melvitro.hl7.util;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.melvitro.cfg.HostBindVerification;
import com.melvitro.hl7.server.HL7Server;
import com.melvitro.hl7.server.HL7Service;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.util.LogFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.logging.Level;

import org.apache.log4j.Logger;

public class ConfigUtils {
	private static Logger log = Logger.getLogger(ConfigUtils.class);

	private ConfigUtils() {
	}
	
	
	
	/** create HL7 server thread
	 * @param device HL7Device
     * @param auditSourceType audit trail info
     * @return HL7Server[]
	 */
	public static synchronized HL7Server[] createHL7Server(HL7Service service, HL7Device device, CodedEntry auditSourceType) throws Exception {
		HL7NetworkConnection[] connections = device.getNetworkConnectionList();
		InetAddress.getLocalHost().getHostName() ;
		Level l = null;
		try {
			// Level.parse throws on a null or unknown name, so a bad configured level falls back
			// to INFO instead of aborting server creation.
			l = Level.parse(device.getHL7LogLevel());
		}
		catch (Exception e) {
			log.warn("Level for device "+ device.getHL7LogLevel() +" is null or wrong. Use INFO.");
			l = Level.INFO;
		}
		// The audit logger level is set for every device except the one named "SpiritDcmServices";
		// the audit trailer always gets ALL.
		if(!device.getHL7DeviceName().equals("SpiritDcmServices"))
			LogFactory.getAuditLogger(device.getHL7DeviceName()).setLevel(l);
		LogFactory.getAuditTrailer(device.getHL7DeviceName()).setLevel(Level.ALL);

		//get network configs for this server
		//create multiple server (per network connection)
		ArrayList serversL = new ArrayList();
		System.out.println("try to start hl7 servers cnt :"+connections.length);
		int i=0;
		for(int conns=0;conns<connections.length;conns++) {
			HL7NetworkConnection connection = (HL7NetworkConnection)device.getNetworkConnectionList()[conns];
			HostBindVerification hostBindVerification = new HostBindVerification(connection.getHL7HostnameTranslated());
			// Non-local connections are only logged, so the result can hold fewer servers than
			// connections, or none at all.
			if( !hostBindVerification.isLocalHost() ){
				log.info("createHL7Server - Do N O T start - HL7NetworkConnection :"+device.getHL7DeviceName()+"."+ connection.getCN()+"\n\t"+
					hostBindVerification);
			}
			else {
				log.info("createHL7Server - S T A R T - HL7NetworkConnection :"+device.getHL7DeviceName()+"."+ connection.getCN()+"\n\t"+
						hostBindVerification);
				HL7Server server = new HL7Server(device, connection, auditSourceType);
				// setTlsCipherSuites is called only for a non-null, non-empty array.
				if(connection.getHL7CipherSuite() != null && connection.getHL7CipherSuite().length > 0){
					server.setTlsCipherSuites(connection.getHL7CipherSuite());
				}

				String[] types = device.getHL7MessageTypes();
				for(i=0;i<types.length;i++) {
					log.debug("createHL7Server - trying to parse Message Type:"+types[i]);

					// Split at the first underscore, e.g. "ADT_A01" gives message "ADT" and event
					// "A01"; a type without an underscore makes substring throw and ends the whole
					// call.
					String messagetype = types[i].substring(0,types[i].indexOf("_"));
					String eventtype = types[i].substring(types[i].indexOf("_")+1);

					server.registerApplication(messagetype, eventtype,
											   service.mappedApplication(types[i].trim(), connection));
				}

				String[] not_validated_fields = device.getHL7NotValidated();
				for(i=0;i<not_validated_fields.length;i++) {
					log.debug("createHL7Server - ******************SETTING NOT VALIDATED FIELD:ca.uhn.hl7v2.model.primitive.Common" +not_validated_fields[i]);
					// If the class formed by appending the entry to the prefix loads, its
					// ".validate" property is set to FALSE JVM-wide, affecting later servers too;
					// unknown names are only logged.
					String classname = "ca.uhn.hl7v2.model.primitive.Common" +not_validated_fields[i];
					try {
						Class.forName(classname);
					 	System.setProperty("ca.uhn.hl7v2.model.primitive.Common" +not_validated_fields[i]+".validate", "FALSE");
					}
					catch (ClassNotFoundException cnfo) {
						log.warn("createHL7Server - HL7 field "+not_validated_fields[i]+" not existing. Ignored.");
					}
				}
	
				log.info("add hl7 srv for startup :"+connection.getCN() );

				serversL.add(server);
			}
		}
		return (HL7Server[]) serversL.toArray(new HL7Server[serversL.size()]);
	}
}
