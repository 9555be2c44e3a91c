/*
 * Runs a second HL7 listener that accepts only ADT_A31 messages and passes them to a single
 * PixNotificationT application. Startup follows the same order as PixV2V3BridgeHL7ServerService:
 * read or create the stored device configuration, build and start the servers through ConfigUtils,
 * then publish the static instance. The application is created lazily on the first lookup and
 * discarded on reload, so a rebuilt one receives the reloaded configuration.
 */
package com.melvitro.hl7.server;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.Application;
import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.configuration.hl7.manager.HL7DeviceManager;
import com.spirit.hl7.charset.CharsetMapper;
import com.melvitro.hl7.applications.v2v3bridge.PixNotificationT;
import com.melvitro.hl7.util.ConfigUtils;
import com.melvitro.log.tables.AuditSourceType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Singleton;
import javax.ejb.Startup;

/**
 * Created when the application is deployed rather than on first use, so the listener opens at
 * deployment.
 */
@Startup
@Singleton
public class PixV2V3BridgeUpdateHL7ServerService implements HL7Service {
	
	
	/** The servers that are associated with this service. */
	private HL7Server[] servers = null;

	/** The configured application for each HL7 message type. */
	private Hashtable<String, Application> app_mapping = null;
    
	private HL7DeviceManager _manager = new HL7DeviceManager();
	
    private HL7Device deviceConfiguration = null;
	
    /**
     * Separate from the static field of the other server service, so each service publishes itself
     * on its own.
     */
    private static HL7Service instance = null;
	
	/**
	 * Constructor.  Does nothing.
	 */
	public PixV2V3BridgeUpdateHL7ServerService() { 
	}
    
	/**
	 * Constructor.  Does nothing.
	 * @param type Not used.
	 */
	public PixV2V3BridgeUpdateHL7ServerService(Class type) {
	}
    
	/**
	 * Constructor.  Does nothing.
	 * @param name not used.
	 */
	public PixV2V3BridgeUpdateHL7ServerService(String name) {
	}

    public String getDeviceName() {
        // Lookup key in the device manager; it differs from the other service's name, so each
        // service keeps its own stored configuration.
        return "SpiritPIXV2V3BridgeUpdateListener";
    }

	@PostConstruct
	public void startService()
	{
        // Failures while loading, storing or starting abort startup as a RuntimeException and
        // leave instance unset.
        try {
            
            // setting hl7 initial context environment
            System.setProperty("JMSRemote", "FALSE");
            
            // device exists ?
            if (!_manager.isDeviceExisting(getDeviceName())) {
            	System.out.println("HL7ConfigManager Device "+ getDeviceName() +" does not exist .... create it !!! ");
                setDeviceConfiguration(this.getDefaults());
                _manager.addDevice(getDeviceConfiguration(),false);
            } else {
                System.out.println("HL7ConfigManager Device "+ getDeviceName() +" existing.");
                setDeviceConfiguration((HL7Device) _manager.getDeviceForName(getDeviceName()));
            }
            // Servers are tagged with the PIX consumer audit source type, unlike the manager
            // service.
            servers = ConfigUtils.createHL7Server(this,getDeviceConfiguration(),AuditSourceType.IHE_PIX_CONSUMER);
            startServers();
            setInstance(this);
        } catch (Exception e) {
            throw new RuntimeException("An Error happened when starting the server: "+getDeviceName(),e);
        }
	}
	
	@PreDestroy
	public void stopService() {
        stopServers();
	}
	
	/**
	 * An empty server array counts as running.
	 */
	public boolean isRunning() {
		boolean all_running = true;
		for (int i = 0; i < this.servers.length; i++) {
			all_running = all_running && this.servers[i].isRunning();
		}
		return all_running;
	}
	
	// The default configuration of this Device
	public HL7Device getDefaults() {
		HL7Device device = new HL7Device(getDeviceName(),"Cross Reference Consumer");
		HL7NetworkConnection conn;
		try {
			// Port 2902, falling back to "localhost" when the local host name cannot be resolved.
			conn = new HL7NetworkConnection("BridgeV2V3PIXUpdateConnection",InetAddress.getLocalHost().getHostName(),2902);
		} catch (UnknownHostException e) {
			conn = new HL7NetworkConnection("BridgeV2V3PIXUpdateConnection","localhost",2902);
		}
	    device.addNetworkConnection(conn);
		device.setHL7DeviceName(this.getDeviceName());
		device.setHL7FacilityName("TIANI-SPIRIT");
		device.setHL7ApplicationName(new String[] { "EHR_TIANI-SPIRIT" });
		device.setHL7Version(new String[] { "2.3", "2.4", "2.5" });
		device.setHL7AuditLog(true);
		device.setHL7LogLevel("INFO");
		// Only ADT_A31 is listed, and no PIX extension is set, unlike the manager's defaults.
		device.setHL7MessageTypes(new String[] { "ADT_A31" });
        device.setHL7SupportedCharset(CharsetMapper.gethl7charsets());
        device.setHL7XMLMessages(true);
       return device;
	}
	
	public void reloadConfiguration() throws Exception 
	{
        // If the device is missing, this only logs, and the running servers keep their current
        // settings.
        if (!_manager.isDeviceExisting(getDeviceName())) {
        	System.out.println("PixHL7ServerService. Device "+ getDeviceName() +" does not exist .... cannot reload config !!! ");
        } else {
            // Stopping first keeps the old servers from running on after the array is replaced.
            stopServers();
            app_mapping = null;
            setDeviceConfiguration((HL7Device) _manager.getDeviceForName(getDeviceName()));
        	servers = ConfigUtils.createHL7Server(this,getDeviceConfiguration(),AuditSourceType.IHE_PIX_CONSUMER);
            startServers();
        }
	}

	// overide the function to return the correct application class
    @Override
	public Application mappedApplication(String hl7MessageType, HL7NetworkConnection nwCon) throws ApplicationException {
        if(app_mapping == null){
            this.createMapping();
        }
        StringBuffer s = new StringBuffer();
        // Joins the cached keys into a space-separated log line, which is always "ADT_A31 " here.
        Enumeration e = app_mapping.keys();
        while (e.hasMoreElements()) {
            s.append((String)e.nextElement()+' ');
        }
        System.out.println("mapped application request: "+  hl7MessageType);
        System.out.println("available applications for messages: "+  s.toString());
        // Any type other than ADT_A31 ends in an ApplicationException.
        if (app_mapping.get(hl7MessageType) != null) {
            return (Application) app_mapping.get(hl7MessageType);
        } else {
            throw new ApplicationException(getDeviceName()+": No Available application for message type " + hl7MessageType);
        }
	}
    
    /**
     * Ignores the configured message type list: ADT_A31 is always mapped, and a type added to the
     * configuration, such as ADT_A08, still gets no application. The single PixNotificationT keeps
     * the configuration it was built with until a reload clears the cache.
     */
    private void createMapping() throws ApplicationException      {      
        PixNotificationT t = new PixNotificationT(getDeviceConfiguration());
        app_mapping = new Hashtable<String, Application>();
        app_mapping.put("ADT_A31", t);
    }
    
    public static void setInstance(HL7Service _instance) throws Exception {
        instance = _instance;
    }

    public static HL7Service getInstance() throws HL7Exception {
        if (instance==null) {
            throw new HL7Exception("PixHL7ServerService not running!!!");
        } else {
            return instance;
        }
    }
	
	/**
	 * Null entries in the array are skipped, here and in startServers.
	 */
	private void stopServers() {
		for (int i = 0; i < this.servers.length; i++) {
			if(this.servers[i] != null) servers[i].stop();
		}
	}
	
	private void startServers() {
		for (int i = 0; i < this.servers.length; i++) {
			if(this.servers[i] != null) servers[i].start();
		}
	}

    public HL7Device getDeviceConfiguration() {
        return deviceConfiguration;
    }

    public void setDeviceConfiguration(HL7Device deviceConfiguration) {
        this.deviceConfiguration = deviceConfiguration;
    }
}
