/*
 * Runs the IHE PIX manager HL7 listener as a container singleton that starts at deployment. On
 * startup it loads its device configuration from HL7DeviceManager, or builds a default one and
 * registers it. It then has ConfigUtils create the server array, starts each server and publishes
 * the static instance. mappedApplication returns the handler for a message type from a table it
 * builds on first use, with each handler constructed from the current device configuration.
 * reloadConfiguration stops the servers, drops that table and rebuilds the servers from the stored
 * configuration.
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
import com.melvitro.hl7.applications.pdq.PDQuery;
import com.melvitro.hl7.applications.pix.PatientAdmitRegisterT;
import com.melvitro.hl7.applications.pix.PixLinkT;
import com.melvitro.hl7.applications.pix.PixPatientDeleteT;
import com.melvitro.hl7.applications.pix.PixPatientMergeT;
import com.melvitro.hl7.applications.pix.PixPatientUpdateT;
import com.melvitro.hl7.applications.pix.PixPersonInfoDeleteT;
import com.melvitro.hl7.applications.pix.PixQuery;
import com.melvitro.hl7.applications.pix.PixUnlinkT;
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
public class PixHL7ServerService implements HL7Service
{
	/** contains the server object */
	private HL7Server servers[] = null;

	/** Contains a list of mapped applications */
	private Hashtable<String, Application> app_mapping = null;

	/** configuration manager */
	private HL7DeviceManager _manager = new HL7DeviceManager();
	
	/**
	 * Set by startService and reloadConfiguration; each handler in the mapping is constructed with
	 * the value current when the mapping is built.
	 */
	private HL7Device deviceConfiguration = null;

	/**
	 * Static, so shared by all instances of this class; null until startService has started the
	 * servers.
	 */
	private static HL7Service instance = null;

	/**
	 * None of the constructors sets any state; servers stays null until startService runs, and
	 * isRunning, stopService and reloadConfiguration iterate that array.
	 */
	public PixHL7ServerService()
	{

	}

	public PixHL7ServerService(Class classtype)
	{

	}

	public PixHL7ServerService(String configurationDeviceName)
	{

	}

	/**
	 * @return the name of the device as named in the configuration file
	 */
	@Override
	public String getDeviceName()
	{
		// Fixed name, used both to look up the stored configuration and to name a newly created
		// default device.
		return "SpiritPIXManager";
	}

	/**
	 * Creates the device configuration if needed and starts the HL7 servers.
	 */
	@Override
	@PostConstruct 
	public void startService()
	{
		// Any failure in configuration lookup, server creation or start is rethrown unchecked with
		// the device name, so the post-construct callback fails.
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
			// Servers are started before the instance is published, so getInstance keeps throwing
			// until every non-null server has been started.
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
		// Every server must report running, and an empty array gives true. Because of the
		// short-circuit, once one server reports false the rest are not asked: with two servers
		// where the first is stopped, the result is false and the second's isRunning is never
		// called.
		boolean all_running = true;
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
		// Builds the configuration used when no stored device exists; this method does not store
		// it.
		HL7Device device = new HL7Device(getDeviceName(), "Cross Reference Manager");

		HL7NetworkConnection conn = null;
		try
		{
			// Uses the local host name when it resolves, otherwise the literal localhost with the
			// same connection name and number.
			conn = new HL7NetworkConnection("SpiritPixManagerConnection", InetAddress.getLocalHost().getHostName(), 2399);
		}
		catch (UnknownHostException e)
		{
			conn = new HL7NetworkConnection("SpiritPixManagerConnection", "localhost", 2399);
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
		// Every type listed here has a handler in createMapping, which also maps ADT_A02, A03,
		// A06, A07 and A12, none of which are in this list.
		device.setHL7MessageTypes(new String[]
		{
				"ADT_A01", 
				"ADT_A04", 
				"ADT_A05", 
				"ADT_A08", 
				"ADT_A23", 
				"ADT_A24", 
				"ADT_A28",
				"ADT_A29",
				"ADT_A30",
				"ADT_A31",
				"ADT_A37",
				"ADT_A40",
				"QBP_Q22",
				"QBP_Q23"
		
		});

		device.setHL7NotValidated(new String[]
		{
			"XTN"
		});

		device.setHL7SupportedCharset(CharsetMapper.gethl7charsets());
		device.setHL7XMLMessages(true);
		
		PixExtension extension = new PixExtension("20","0");
		extension.setPixUpperTreshold("40");
		extension.setPixLowerTreshold("8");
		
		extension.setPixMatchingListIDs(new PixMatching[]{});
		
		// The three attribute entries carry the values 50, 20 and 30, which add up to 100; the ID
		// matching list is left empty.
		extension.setPixMatchingListAttributes( new PixMatching[]
		{
		 new PixMatching("FamilyName", "50"), 	
		 new PixMatching("GivenName", "20"), 	
		 new PixMatching("Birthdate", "30")
		});
		
		extension.setPixUpdateMode( new String[]
		{
		  "UPDATE"
		});
		
		extension.setPixLinkDomain("1.3.6.1.4.1.21998.1.1.0");
		extension.setPixUpdateOnInsert(false);
		extension.setPixCheckOnUpdate(false);
		extension.setPixParticipantIDDomainType( new String[]{
			"PATIENT_INTERNAL_IDENTIFIER"
		});
		device.setPixExtension(extension);

		return device;
	}

	/**
	 * Reloads the device configuration and restarts the HL7 servers.
	 */
	@Override
	public void reloadConfiguration() throws Exception
	{
		// When the device is not stored, a message is printed and the running servers and the
		// mapping are left as they were.
		if (_manager.isDeviceExisting(getDeviceName()) == false)
		{
			System.out.println("PixHL7ServerService. Device " + this.getDeviceName()
					+ " does not exist .... cannot reload config !!! ");
		}
		else
		{
			this.stopServers();

			// Dropping the mapping makes the next mappedApplication call rebuild every handler
			// with the reloaded configuration; otherwise handlers would keep the configuration
			// they were constructed with.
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
		
		// Collects every mapped key, each followed by a space, only for the log line below;
		// Hashtable enumeration order is unspecified.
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
			// Keys are matched exactly, so ADT_A02 returns the shared admit-register handler,
			// while an unmapped type such as ADT_A09 throws ApplicationException naming this
			// device and the key.
			return (app_mapping.get(key));
		}
		else
			throw (new ApplicationException(this.getDeviceName() + ": No Available application for message type " + key));

	}

	/**
	 * Some handlers are shared across types: one admit-register instance serves ADT_A01 through
	 * A07, A12 and A28, and one update instance serves ADT_A08 and A31. ADT_A30 and A40 each get
	 * their own merge instance.
	 */
	private void createMapping() throws ApplicationException
	{
		// create an application for each message type
		PatientAdmitRegisterT admitRegister = new PatientAdmitRegisterT(getDeviceConfiguration());
		PixPatientUpdateT patientUpdate = new PixPatientUpdateT(getDeviceConfiguration());

		// If either shared handler's constructor throws, app_mapping is still null at that point,
		// so the next request tries again.
		app_mapping = new Hashtable<String, Application>();
		
		app_mapping.put("ADT_A01", admitRegister);
		app_mapping.put("ADT_A02", admitRegister);
		app_mapping.put("ADT_A03", admitRegister);
		app_mapping.put("ADT_A04", admitRegister);
		app_mapping.put("ADT_A05", admitRegister);
		app_mapping.put("ADT_A06", admitRegister);
		app_mapping.put("ADT_A07", admitRegister);
		app_mapping.put("ADT_A12", admitRegister);
		
		app_mapping.put("ADT_A23", new PixPatientDeleteT(getDeviceConfiguration()));
		app_mapping.put("ADT_A24", new PixLinkT(getDeviceConfiguration()));
		app_mapping.put("ADT_A28", admitRegister);
		app_mapping.put("ADT_A29", new PixPersonInfoDeleteT(getDeviceConfiguration()));

		app_mapping.put("ADT_A08", patientUpdate);
		app_mapping.put("ADT_A31", patientUpdate);
		
		app_mapping.put("ADT_A30", new PixPatientMergeT(getDeviceConfiguration()));
		app_mapping.put("ADT_A37", new PixUnlinkT(getDeviceConfiguration()));
		app_mapping.put("ADT_A40", new PixPatientMergeT(getDeviceConfiguration()));
		
		app_mapping.put("QBP_Q22", new PDQuery(getDeviceConfiguration()));
		app_mapping.put("QBP_Q23", new PixQuery(getDeviceConfiguration()));

	}

	public static void setInstance(HL7Service inst) throws Exception
	{
		instance = inst;
	}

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
