/*
 * Runs a second HL7 listener under its own device name, with the same lifecycle as the PIX manager
 * service. On startup it loads its device configuration, or creates and stores one, builds servers
 * through ConfigUtils, starts them and then publishes its own static instance. Its lazily built
 * handler table answers only ADT_A31. That type goes to a notification handler given both this
 * configuration and the PIX manager service's device name. Reloading stops the servers, drops the
 * table and rebuilds the servers from the stored configuration.
 */
package com.melvitro.hl7.server;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.Application;
import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.configuration.hl7.manager.HL7DeviceManager;
import com.spirit.hl7.charset.CharsetMapper;
import com.melvitro.hl7.applications.pix.PatientAdmitRegisterTNoMatch;
import com.melvitro.hl7.applications.pix.PixNotificationT;
import com.melvitro.hl7.applications.pix.PixPatientUpdateTNoMatch;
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
 * Administration of the HL7 servers: starting, stopping, monitoring
 * 
 */
@Startup
@Singleton
public class PixUpdateHL7ServerService implements HL7Service
{
	/** contains the server object */
	private HL7Server servers[] = null;

	/** Contains a list of mapped applications */
	private Hashtable<String, Application> app_mapping = null;

	/** configuration manager */
	private HL7DeviceManager _manager = new HL7DeviceManager();
	
	/**
	 * Read by createMapping when handlers are built; replaced on startup and on reload.
	 */
	private HL7Device deviceConfiguration = null;

	/**
	 * Separate from the PIX manager service's static instance, since each class declares its own
	 * field.
	 */
	private static HL7Service instance = null;

	public PixUpdateHL7ServerService()
	{

	}

	public PixUpdateHL7ServerService(Class classtype)
	{

	}

	public PixUpdateHL7ServerService(String configurationDeviceName)
	{

	}

	/**
	 * @return the name of the device as named in the configuration file
	 */
	@Override
	public String getDeviceName()
	{
		// Differs from the PIX manager service's name, so the two look up and store separate
		// device configurations.
		return "SpiritPIXUpdateListener";
	}

	/**
	 * Creates the device configuration if needed and starts the HL7 servers.
	 */
	@Override
	@PostConstruct 
	public void startService()
	{
		// Failures while loading the configuration or starting the servers are rethrown unchecked
		// with this device's name.
		try
		{
			System.setProperty("JMSRemote", "FALSE");

			// create HL7Device if needed
			if (_manager.isDeviceExisting(this.getDeviceName()) == false)
			{
				System.out.println("HL7ConfigManager Device " + this.getDeviceName()
						+ " does not exist .... create it !!! ");
				setDeviceConfiguration(getDefaults());
				_manager.addDevice(this.getDeviceConfiguration(), false);
			}
			else
			{
				System.out.println("HL7ConfigManager Device " + this.getDeviceName() + " existing.");
				setDeviceConfiguration(_manager.getDeviceForName(this.getDeviceName()));
			}

			// Start server
			servers = ConfigUtils.createHL7Server(this, getDeviceConfiguration(), AuditSourceType.IHE_PIX_MANAGER);
			// The instance is published only after the servers have been started.
			this.startServers();
			setInstance(this);
			
		}
		catch (Exception ex)
		{
			throw new RuntimeException("An Error happened when starting the server: "+getDeviceName(), ex);
		}
	}
	
	@Override
	@PreDestroy
	public void stopService()
	{
		this.stopServers();
	}

	@Override
	public boolean isRunning()
	{
		boolean all_running = true;
		// True only if every server reports running; an empty array gives true.
		for (int i = 0; i < servers.length; i++)
		{
			all_running = all_running && servers[i].isRunning();
		}
		return all_running;
	}

	/**
	 * Creates a new HL7 Device Configuration Object with default values.
	 * 
	 * @return default HL7Device Configuration Object
	 */
	@Override
	public HL7Device getDefaults()
	{
		HL7Device device = new HL7Device(getDeviceName(), "Cross Reference Manager");

		HL7NetworkConnection conn = null;
		try
		{
			// Falls back to localhost when the local host name cannot be resolved; the number 2380
			// differs from the PIX manager default of 2399.
			conn = new HL7NetworkConnection("ListenerConnection", InetAddress.getLocalHost().getHostName(), 2380);
		}
		catch (UnknownHostException e)
		{
			conn = new HL7NetworkConnection("ListenerConnection", "localhost", 2380);
		}

		device.addNetworkConnection(conn);

		device.setHL7DeviceName(getDeviceName());
		device.setHL7FacilityName("TIANI-SPIRIT");
		device.setHL7ApplicationName(new String[]
		{
			"EHR_TIANI-SPIRIT"
		});
		device.setHL7Version(new String[]
		{
				"2.3", "2.4", "2.5"
		});
		device.setHL7AuditLog(true);
		
		device.setHL7LogLevel("INFO");
		// Only ADT_A31 is listed, matching the single entry createMapping adds. Unlike the PIX
		// manager defaults, no PIX extension and no unvalidated types are set.
		device.setHL7MessageTypes(new String[]
		{
			"ADT_A31"
			
		});

		device.setHL7SupportedCharset(CharsetMapper.gethl7charsets());
		device.setHL7XMLMessages(true);
		
		return device;
	}

	/**
	 * Reloads the device configuration and restarts the HL7 servers.
	 */
	@Override
	public void reloadConfiguration() throws Exception
	{
		// If the device is not stored, a message is printed and the current servers stay as they
		// are.
		if (_manager.isDeviceExisting(getDeviceName()) == false)
		{
			System.out.println("PixHL7ServerService. Device " + this.getDeviceName()
					+ " does not exist .... cannot reload config !!! ");
		}
		else
		{
			this.stopServers();

			// Clearing the table forces the handlers to be rebuilt with the reloaded configuration
			// on the next request.
			app_mapping = null;
			setDeviceConfiguration(_manager.getDeviceForName(getDeviceName()));
			servers = ConfigUtils.createHL7Server(this, getDeviceConfiguration(), AuditSourceType.IHE_PIX_MANAGER);
			this.startServers();
		}
	}

	/**
	 * This Method provides the actual mapped application to the message type.
	 * 
	 * @param: key - String value of the message type from a HL7 Message
	 * @return: Application - Mapped HL7 Application 
	 * @throw: ApplicationException - If no application have been
	 *                                  mapped.
	 */
	@Override
	public Application mappedApplication(String key, HL7NetworkConnection conn_service) throws ApplicationException
	{
		if(app_mapping == null)
			createMapping();
		
		StringBuffer s = new StringBuffer();
		Enumeration keys = app_mapping.keys();
		while (keys.hasMoreElements())
		{
			s.append((String) keys.nextElement() + ' ');
		}
		System.out.println("mapped application request: " + key);
		System.out.println("available applications for messages: " + s.toString());

		// map application to message type
		if (app_mapping.get(key) != null)
		{
			// Any type other than ADT_A31, such as ADT_A01, throws ApplicationException naming
			// this device and the key.
			return (app_mapping.get(key));
		}
		else
			throw (new ApplicationException(this.getDeviceName() + ": No Available application for message type " + key));

	}

	private void createMapping() throws ApplicationException
	{
		// create an application for each message type
		PatientAdmitRegisterTNoMatch admitRegister = new PatientAdmitRegisterTNoMatch(getDeviceConfiguration());
		PixPatientUpdateTNoMatch patientUpdate = new PixPatientUpdateTNoMatch(getDeviceConfiguration());
		// A new PixHL7ServerService is created only to read its fixed device name. Its empty
		// constructor starts nothing, and the container runs no post-construct callback on objects
		// created with new.
		PixNotificationT notification = new PixNotificationT(getDeviceConfiguration(),new PixHL7ServerService().getDeviceName());
		
		// The table is assigned after the handlers are built, so a constructor failure leaves it
		// null and the next request tries again.
		app_mapping = new Hashtable<String, Application>();
		
		app_mapping.put("ADT_A31", notification);

	}

	public static void setInstance(HL7Service inst) throws Exception
	{
		instance = inst;
	}

	/**
	 * Throws until startService has published the instance; stopService does not clear it.
	 */
	public static HL7Service getInstance() throws HL7Exception
	{
		if (instance == null)
		{
			throw (new HL7Exception("PixHL7ServerService not running!!!"));
		}
		else
			return instance;
	}

	private void stopServers()
	{
		for (int i = 0; i < servers.length; i++)
		{
			if (servers[i] != null)
				servers[i].stop();
		}
	}

	private void startServers()
	{
		for (int i = 0; i < servers.length; i++)
		{
			if (servers[i] != null)
				servers[i].start();
		}
	}

	@Override
	public HL7Device getDeviceConfiguration()
	{
		return deviceConfiguration;
	}

	public void setDeviceConfiguration(HL7Device deviceConfiguration)
	{
		this.deviceConfiguration = deviceConfiguration;
	}

}
