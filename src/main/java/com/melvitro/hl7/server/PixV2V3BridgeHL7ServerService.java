/*
 * Runs the HL7 listener that receives patient registration, update, merge, link, delete and query
 * messages and hands each one to a bridge application chosen by message type. At container start,
 * startService reads the device configuration from HL7DeviceManager, or stores the defaults when
 * no device exists yet. It then builds the servers from that configuration through ConfigUtils,
 * starts them and publishes itself as the static instance. mappedApplication resolves a message
 * type to an application, building the per-type applications on first use from the static class
 * table. reloadConfiguration stops the servers, drops those applications and rebuilds everything
 * from the stored configuration.
 */
package com.melvitro.hl7.server;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.Application;
import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.configuration.hl7.dataobjects.PixExtension;
import com.spirit.configuration.hl7.dataobjects.PixMatching;
import com.spirit.configuration.hl7.manager.HL7DeviceManager;
import com.spirit.hl7.charset.CharsetMapper;
import com.melvitro.hl7.applications.v2v3bridge.BridgeApplication;
import com.melvitro.hl7.applications.v2v3bridge.PDCancelQuery;
import com.melvitro.hl7.applications.v2v3bridge.PDQuery;
import com.melvitro.hl7.applications.v2v3bridge.PatientAdmitRegister;
import com.melvitro.hl7.applications.v2v3bridge.PixPatientDeleteT;
import com.melvitro.hl7.applications.v2v3bridge.PixPatientLinkT;
import com.melvitro.hl7.applications.v2v3bridge.PixPatientMergeT;
import com.melvitro.hl7.applications.v2v3bridge.PixPatientUnlinkT;
import com.melvitro.hl7.applications.v2v3bridge.PixPatientUpdateIdentifierT;
import com.melvitro.hl7.applications.v2v3bridge.PixPatientUpdateT;
import com.melvitro.hl7.applications.v2v3bridge.PixQuery;
import com.melvitro.hl7.applications.v2v3bridge.PixXPIDPatientLinkT;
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
 * The container creates one instance at deployment rather than on first use, runs startService
 * right after construction, and runs stopService before discarding the instance.
 */
@Startup
@Singleton
public class PixV2V3BridgeHL7ServerService implements HL7Service{
  /**
   * Fixed table from message type to the bridge class that handles it, and several types share a
   * class: ADT_A01, A04, A05 and A28 all go to PatientAdmitRegister. A type missing here gets no
   * application even if the device configuration lists it.
   */
  public static Hashtable<String, Class<? extends BridgeApplication>> APPLICATION_CLASS_MAPPING = new Hashtable<String, Class<? extends BridgeApplication>>();
  static{
    APPLICATION_CLASS_MAPPING.put("ADT_A01",PatientAdmitRegister.class);
    APPLICATION_CLASS_MAPPING.put("ADT_A04",PatientAdmitRegister.class);
    APPLICATION_CLASS_MAPPING.put("ADT_A05",PatientAdmitRegister.class);
    APPLICATION_CLASS_MAPPING.put("ADT_A08",PixPatientUpdateT.class);
    APPLICATION_CLASS_MAPPING.put("ADT_A23",PixPatientDeleteT.class);
    APPLICATION_CLASS_MAPPING.put("ADT_A24",PixPatientLinkT.class);
    APPLICATION_CLASS_MAPPING.put("ADT_A28",PatientAdmitRegister.class);
    APPLICATION_CLASS_MAPPING.put("ADT_A29",PixPatientDeleteT.class);
    APPLICATION_CLASS_MAPPING.put("ADT_A30",PixPatientMergeT.class);
    APPLICATION_CLASS_MAPPING.put("ADT_A31",PixPatientUpdateT.class);
    APPLICATION_CLASS_MAPPING.put("ADT_A37",PixPatientUnlinkT.class);
    APPLICATION_CLASS_MAPPING.put("ADT_A40",PixPatientMergeT.class);
    APPLICATION_CLASS_MAPPING.put("ADT_A43",PixXPIDPatientLinkT.class);
    APPLICATION_CLASS_MAPPING.put("ADT_A47",PixPatientUpdateIdentifierT.class);
    APPLICATION_CLASS_MAPPING.put("QBP_Q22",PDQuery.class);
    APPLICATION_CLASS_MAPPING.put("QBP_Q23",PixQuery.class);
    APPLICATION_CLASS_MAPPING.put("QCN_J01",PDCancelQuery.class);
  }
  
  /**
   * Listeners built from the device configuration; the whole array is replaced on each start or
   * reload.
   */
  private HL7Server[] servers = null;
  /**
   * Cache from message type to application instance; null means not yet built, and the next lookup
   * fills it through createMapping.
   */
  private Hashtable<String, Application> app_mapping = null;
  private final HL7DeviceManager _manager = new HL7DeviceManager();

  /**
   * Configuration in force; it must be set before the servers or the application cache are built,
   * because both read it.
   */
  private HL7Device deviceConfiguration = null;

  /**
   * Shared by every caller of getInstance; it stays null until startService has started the
   * servers.
   */
  private static HL7Service instance = null;
  /**
   * Constructor.  Does nothing.
   */
  public PixV2V3BridgeHL7ServerService() { 
  }
  
  /**
   * Constructor.  Does nothing.
   * @param type Not used.
   */
  public PixV2V3BridgeHL7ServerService(Class type) {
  }
  
  /**
   * Constructor.  Does nothing.
   * @param name not used.
   */
  public PixV2V3BridgeHL7ServerService(String name) {
  }
  
  /**
   * Key under which the configuration is looked up in and stored to the device manager; changing
   * it makes startup look for, and possibly create, a different device.
   */
  public String getDeviceName() {
    return "BridgeV2V3PIXManager";
  }
  
  @PostConstruct
  public void startService()
  {
    // Any failure while reading or storing the configuration or while building or starting the
    // servers is rethrown as a RuntimeException, which aborts this singleton's startup and leaves
    // instance unset.
    try {
        
        // setting hl7 initial context environment
        System.setProperty("JMSRemote", "FALSE");
        
        // device exists ?
        if (!_manager.isDeviceExisting(getDeviceName())) {
          // First start: the defaults are stored through addDevice, so later starts and reloads
          // read them back from the manager.
          System.out.println("HL7ConfigManager Device "+ getDeviceName() +" does not exist .... create it !!! ");
          setDeviceConfiguration(this.getDefaults());
          _manager.addDevice(getDeviceConfiguration(),false);
        } else {
          System.out.println("HL7ConfigManager Device "+ getDeviceName() +" existing.");
          // A stored configuration takes precedence, so later changes to getDefaults do not reach
          // a device that already exists.
          setDeviceConfiguration((HL7Device) _manager.getDeviceForName(getDeviceName()));
        }
        // The configuration must already be set here; the servers are given this service and are
        // tagged with the PIX manager audit source type.
        servers = ConfigUtils.createHL7Server(this,getDeviceConfiguration(),AuditSourceType.IHE_PIX_MANAGER);
        startServers();
        // Published only after the servers have started, so getInstance keeps throwing if startup
        // failed before this point.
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
   * True only when every server reports running; an empty server array yields true.
   */
  public boolean isRunning() {
    boolean all_running = true;
    for (int i = 0; i < servers.length; i++) {
      all_running = all_running && servers[i].isRunning();
    }
    return all_running;
  }
  
  // The default configuration of this Device
  public HL7Device getDefaults() {
    // Built only when the manager holds no device of this name, and these values then become the
    // stored configuration.
    HL7Device device = new HL7Device(getDeviceName(),"Cross Reference Manager");
    HL7NetworkConnection conn;
    try {
      // Listens on port 2900 under the local host name, falling back to "localhost" when that name
      // cannot be resolved.
      conn = new HL7NetworkConnection("BridgeV2V3PIXManagerConnection",InetAddress.getLocalHost().getHostName(),2900);
    } catch (UnknownHostException e) {
      conn = new HL7NetworkConnection("BridgeV2V3PIXManagerConnection","localhost",2900);
    }
    device.addNetworkConnection(conn);
    device.setHL7DeviceName(this.getDeviceName());
    device.setHL7FacilityName("TIANI-SPIRIT");
    device.setHL7ApplicationName(new String[] { "EHR_TIANI-SPIRIT" });
    device.setHL7Version(new String[] { "2.3", "2.4", "2.5" });
    device.setHL7AuditLog(true);
    device.setHL7LogLevel("INFO");
    // Lists the same 17 types as APPLICATION_CLASS_MAPPING, so with these defaults every listed
    // type gets an application; a type dropped here makes its lookups fail.
    device.setHL7MessageTypes(new String[] { "ADT_A01", "ADT_A04", "ADT_A05", "ADT_A08", "ADT_A23", "ADT_A24","ADT_A28","ADT_A29","ADT_A30","ADT_A31","ADT_A37","ADT_A40","ADT_A43","ADT_A47","QBP_Q22","QBP_Q23","QCN_J01" });
    device.setHL7SupportedCharset(CharsetMapper.gethl7charsets());
    device.setHL7XMLMessages(true);
    PixExtension extension = new PixExtension("20",
                                              "0");
    extension.setPixUpperTreshold("40");
    extension.setPixLowerTreshold("8");
    extension.setPixMatchingListIDs(new PixMatching[0]);
    extension.setPixMatchingListAttributes(new PixMatching[] {
                                           new PixMatching("FamilyName",
                                                           "50"),
                                           new PixMatching("GivenName",
                                                           "20"),
                                           new PixMatching("Birthdate",
                                                           "30") });
    extension.setPixUpdateMode(new String[] { "UPDATE" });
    extension.setPixLinkDomain("1.3.6.1.4.1.21998.1.1.0");

    extension.setPixUpdateOnInsert(false);
    extension.setPixCheckOnUpdate(false);
    extension.setPixParticipantIDDomainType(new String[] {"PATIENT_INTERNAL_IDENTIFIER" });
    
    device.setPixExtension(extension);    
    return device;
  }
  
  public void reloadConfiguration() throws Exception 
  {
    // If the device has disappeared from the manager, nothing is stopped or replaced, and the
    // current servers keep running with the old settings.
    if (!_manager.isDeviceExisting(getDeviceName())) {
      System.out.println("PixHL7ServerService. Device "+ getDeviceName() +" does not exist .... cannot reload config !!! ");
    } else {
      // The servers are stopped before the array is replaced; otherwise the old servers would keep
      // running with no reference left to stop them.
      stopServers();
      // Clears the applications built from the old configuration, so the next lookup rebuilds them
      // from the configuration read below.
      app_mapping = null;
      setDeviceConfiguration((HL7Device) _manager.getDeviceForName(getDeviceName()));
      servers = ConfigUtils.createHL7Server(this,getDeviceConfiguration(),AuditSourceType.IHE_PIX_MANAGER);
      startServers();
    }
  }

  // overide the function to return the correct application class
  @Override
  public Application mappedApplication(String hl7MessageType, HL7NetworkConnection nwCon) throws ApplicationException {
    // Built lazily on the first lookup after a start or reload, so it reflects the configuration
    // held at that moment.
    if(app_mapping == null){
      this.createMapping();
    }
    // Joins the keys into one space-separated string for the log, for example "ADT_A01 ADT_A04 ";
    // Hashtable gives no defined key order.
    StringBuffer s = new StringBuffer();
    Enumeration e = app_mapping.keys();
    while (e.hasMoreElements()) {
      s.append((String)e.nextElement()+' ');
    }
    System.out.println("mapped application request: "+  hl7MessageType);
    System.out.println("available applications for messages: "+  s.toString());
    // A type with no cached application, whether it is absent from the configuration or from
    // APPLICATION_CLASS_MAPPING, ends in an ApplicationException.
    if (app_mapping.get(hl7MessageType) != null) {
      return (Application) app_mapping.get(hl7MessageType);
    } else {
      throw new ApplicationException(getDeviceName()+": No Available application for message type " + hl7MessageType);
    }
  }
  
  /**
   * Each configured type gets its own instance, built through the class's public constructor
   * taking HL7Device, so ADT_A01 and ADT_A04 receive two separate PatientAdmitRegister objects
   * built from one configuration. Types unknown to the static table are skipped without notice,
   * and a null type list leaves the cache empty, so every lookup then fails.
   */
  private void createMapping()
    throws ApplicationException
  {      
    app_mapping = new Hashtable<String, Application>();
    if(deviceConfiguration.getHL7MessageTypes() != null){
      for(String messageType : deviceConfiguration.getHL7MessageTypes()){
        Class<? extends BridgeApplication> applicationClazz = APPLICATION_CLASS_MAPPING.get(messageType);
        if(applicationClazz != null){
          try {
            // Any reflection or constructor failure, including a class that lacks this
            // constructor, is rethrown as ApplicationException and ends the build.
            app_mapping.put(messageType, applicationClazz.getConstructor(HL7Device.class).newInstance(deviceConfiguration));
          } catch (Exception e) {
            throw new ApplicationException("An Exception occured When Initializing the HL7 Message Mapping",e);
          }
        }
      }
    }
  }
  
  /**
   * Replaces the shared instance for every later caller of getInstance.
   */
  public static void setInstance(HL7Service inst) throws Exception {
    instance = inst;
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
    for (int i = 0; i < servers.length; i++) {
      if(servers[i] != null) servers[i].stop();
    }
  }

  private void startServers() {
    for (int i = 0; i < servers.length; i++) {
      if(servers[i] != null) servers[i].start();
    }
  }

  public HL7Device getDeviceConfiguration() {
    return deviceConfiguration;
  }

  public void setDeviceConfiguration(HL7Device deviceConfiguration) {
    this.deviceConfiguration = deviceConfiguration;
  }
}
