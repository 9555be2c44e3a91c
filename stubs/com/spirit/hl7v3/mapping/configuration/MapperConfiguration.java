/* Stand-in for the maker's com.spirit.hl7v3.mapping.configuration (not served): only what this project calls. */
package com.spirit.hl7v3.mapping.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the v2<->v3 mappers, by name, e.g. defaultRoot (OID of ids that come without one: message ids) and
 * domain.NAMESPACE (OID of an assigning authority that a v2 message names only by its namespace).
 */
public class MapperConfiguration {

	private final Map<String, String> settings = new HashMap<String, String>();

	public String get(String name) {
		return settings.get(name);
	}

	public void set(String name, String value) {
		settings.put(name, value);
	}
}
