/* Stand-in for the maker's com.spirit configuration (not served): only what this project calls. */
package com.spirit.configuration.dicom.manager;

import com.spirit.configuration.dicom.dataobjects.DicomDevice;
import com.spirit.configuration.exception.ConfigurationException;
import com.spirit.configuration.manager.ConfigurationManager;

import java.io.File;

/** Keeps each DICOM device in <config folder>/<device name>.dicom.xml. */
public class DicomDeviceManager {

	/** Keeps the device; one already kept under its name is replaced only when overwrite is set. */
	public void addDevice(DicomDevice device, boolean overwrite) throws ConfigurationException {
		File f = new File(ConfigurationManager.getFolder(), device.getName() + ".dicom.xml");
		if (overwrite || !f.isFile())
			ConfigurationManager.write(f, device);
	}
}
