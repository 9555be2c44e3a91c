/* Stand-in for the maker's com.spirit configuration (not served): only what this project calls. */
package com.spirit.configuration.hl7.manager;

import com.spirit.configuration.exception.ConfigurationException;
import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.manager.ConfigurationManager;

import java.io.File;

/**
 * Keeps each HL7 device in <config folder>/<device name>.xml (java.beans XML, see ConfigurationManager), where a
 * user may edit it, e.g. add the network connections SpiritPIXManager or SpiritPIXConsumer that GetURLS looks for.
 */
public class HL7DeviceManager {

	public boolean isDeviceExisting(String name) {
		return file(name).isFile();
	}

	/** Keeps the device; one already kept under its name is replaced only when overwrite is set. */
	public void addDevice(HL7Device device, boolean overwrite) throws ConfigurationException {
		File f = file(device.getHL7DeviceName());
		if (overwrite || !f.isFile())
			ConfigurationManager.write(f, device);
	}

	public HL7Device getDeviceForName(String name) throws ConfigurationException {
		return (HL7Device) ConfigurationManager.read(file(name));
	}

	private static File file(String name) {
		return new File(ConfigurationManager.getFolder(), name + ".xml");
	}
}
