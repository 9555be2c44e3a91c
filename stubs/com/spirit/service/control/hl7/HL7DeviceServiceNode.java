/* Stand-in for the maker's com.spirit.service (not served): only what this project calls. */
package com.spirit.service.control.hl7;

import java.util.ArrayList;
import java.util.List;

/** The HL7 devices of a service: name, class that serves it, log level. */
public class HL7DeviceServiceNode {

	private final List<String[]> devices = new ArrayList<>();

	public void addHL7Device(String name, String className, String logLevel) {
		devices.add(new String[] { name, className, logLevel });
	}

	public List<String[]> getHL7Devices() {
		return devices;
	}
}
