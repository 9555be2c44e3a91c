/* Stand-in for the maker's com.spirit.hl7v3.mapping (not served): only what this project calls. */
package com.spirit.hl7v3.mapping;

import com.spirit.hl7v3.mapping.configuration.MapperConfiguration;

/** Base of the mappers: the settings they read (none set: the defaults). */
public abstract class Mapper {

	protected MapperConfiguration mapperConfiguration;

	public void setMapperConfiguration(MapperConfiguration mapperConfiguration) {
		this.mapperConfiguration = mapperConfiguration;
	}

	protected String setting(String name, String defaultValue) {
		String v = mapperConfiguration == null ? null : mapperConfiguration.get(name);
		return v == null || v.isEmpty() ? defaultValue : v;
	}
}
