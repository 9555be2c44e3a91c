/* Stand-in for the maker's com.spirit configuration (not served): only what this project calls. */
package com.spirit.configuration;

import java.util.Properties;

/** Settings of a device, see ConfigurationManager.getConfigurationFor. */
public class Configuration {

	private final Properties values;

	public Configuration(Properties values) {
		this.values = values;
	}

	/** The value of service.group.key, null when not set. */
	public String getStringValue(String service, String group, String key) {
		return values.getProperty(service + "." + group + "." + key);
	}
}
