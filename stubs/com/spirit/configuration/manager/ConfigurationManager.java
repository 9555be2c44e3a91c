/* Stand-in for the maker's com.spirit configuration (not served): only what this project calls. */
package com.spirit.configuration.manager;

import com.spirit.configuration.Configuration;
import com.spirit.configuration.exception.ConfigurationException;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The configuration folder: system property pix.config.dir, default "config" in the working directory. Devices are
 * kept there as java.beans XML files, settings of a device as a properties file (see getConfigurationFor).
 */
public class ConfigurationManager {

	public static File getFolder() {
		return new File(System.getProperty("pix.config.dir", "config"));
	}

	/** The settings of a device, from <folder>/<device>.properties (keys such as HL7Server.Xds.Domain). */
	public Configuration getConfigurationFor(String device, String node) throws ConfigurationException {
		File f = new File(getFolder(), device + ".properties");
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (IOException e) {
			throw new ConfigurationException("No configuration for " + device + ": " + f.getAbsolutePath(), e);
		}
		return new Configuration(p);
	}

	public static void write(File f, Object bean) throws ConfigurationException {
		List<Exception> errors = new ArrayList<>();
		f.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f); XMLEncoder enc = new XMLEncoder(out)) {
			enc.setExceptionListener(errors::add);
			enc.writeObject(bean);
		} catch (IOException e) {
			errors.add(e);
		}
		if (!errors.isEmpty())
			throw new ConfigurationException("Cannot write " + f.getAbsolutePath(), errors.get(0));
	}

	public static Object read(File f) throws ConfigurationException {
		List<Exception> errors = new ArrayList<>();
		Object bean = null;
		try (InputStream in = new FileInputStream(f);
				XMLDecoder dec = new XMLDecoder(in, null, errors::add, ConfigurationManager.class.getClassLoader())) {
			bean = dec.readObject();
		} catch (IOException | RuntimeException e) {
			errors.add(e);
		}
		if (!errors.isEmpty())
			throw new ConfigurationException("Cannot read " + f.getAbsolutePath(), errors.get(0));
		return bean;
	}
}
