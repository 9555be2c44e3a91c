/* Stand-in for the maker's com.spirit.xds.codes.mapping (not served): only what this project calls. */
package com.spirit.xds.codes.mapping;

import com.spirit.configuration.manager.ConfigurationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Code maps kept as <config folder>/codes/<map name>.properties (code=value). */
public class HL7CodeMapper {

	private static final HL7CodeMapper INSTANCE = new HL7CodeMapper();

	public static HL7CodeMapper instance() {
		return INSTANCE;
	}

	/** The folder named by system property key (default def), relative to the config folder; made when create. */
	public File getPropDir(String key, String def, boolean create) {
		File dir = new File(System.getProperty(key, def));
		if (!dir.isAbsolute())
			dir = new File(ConfigurationManager.getFolder(), dir.getPath());
		if (create)
			dir.mkdirs();
		return dir;
	}

	/** The map of that name, null when there is none (or it cannot be read). */
	public CodeMap getCodeMap(String name) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(new File(ConfigurationManager.getFolder(), "codes"), name + ".properties"))) {
			p.load(in);
		} catch (IOException e) {
			return null;
		}
		return new CodeMap(p);
	}

	/** The item of a code in the named map, null when either is missing. */
	public CodeItem getCodeItem(String map, String code) {
		CodeMap m = getCodeMap(map);
		return m == null ? null : m.getCodeItem(code);
	}
}
