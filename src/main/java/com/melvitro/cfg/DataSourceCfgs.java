package com.melvitro.cfg;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Data source settings of the DTO groups (group 2 = PIX), read from datasource.properties in the class path;
 * system properties of the same names override them. All groups use the same database.
 */
public class DataSourceCfgs {

	private static DataSourceCfgs instance = null;

	private final DataSourceCfg cfg;

	private DataSourceCfgs(Properties p) {
		cfg = new DataSourceCfg(p);
	}

	public static synchronized DataSourceCfgs instance() {
		if (instance == null) {
			Properties p = new Properties();
			try (InputStream in = DataSourceCfgs.class.getResourceAsStream("/datasource.properties")) {
				if (in != null) {
					p.load(in);
				}
			} catch (IOException e) {
				throw new IllegalStateException("datasource.properties not readable", e);
			}
			instance = new DataSourceCfgs(p);
		}
		return instance;
	}

	public DataSourceCfg getDsCfgForDtoGroup(int dtoGroup) {
		return cfg;
	}

	public static class DataSourceCfg {

		private static boolean warned = false;

		private final String jdbcUrl;
		private final String user;
		private final String password;
		private final String jndiName;
		private volatile int ejbConnectValue;

		DataSourceCfg(Properties p) {
			jdbcUrl = get(p, "pix.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/pix");
			user = get(p, "pix.jdbc.user", "postgres");
			password = get(p, "pix.jdbc.password", "");
			jndiName = get(p, "pix.jndi.name", "java:openejb/Resource/pixDS");
			ejbConnectValue = Integer.parseInt(get(p, "pix.ejbConnectValue", "1").trim());
		}

		private static String get(Properties p, String key, String def) {
			return System.getProperty(key, p.getProperty(key, def));
		}

		/** 2: plain JDBC; otherwise the container's (JTA) data source. */
		public int getEjbConnectValue() {
			return ejbConnectValue;
		}

		public void setEjbConnectValue(int ejbConnectValue) {
			this.ejbConnectValue = ejbConnectValue;
		}

		/** The container's data source; null with ejbConnectValue 2 or where no container provides it. */
		public DataSource getDataSource() {
			if (ejbConnectValue == 2) {
				return null;
			}
			try {
				return (DataSource) new InitialContext().lookup(jndiName);
			} catch (NamingException e) {
				if (!warned) {
					warned = true;
					System.err.println("[DTO] data source " + jndiName + " not found (" + e + "), using " + jdbcUrl);
				}
				return null;
			}
		}

		/** The data source properties of the EJB container (see com.melvitro.hl7.server.Start). */
		public Properties getContainerProperties() {
			String id = jndiName.substring(jndiName.lastIndexOf('/') + 1);
			Properties p = new Properties();
			p.put(id, "new://Resource?type=DataSource");
			p.put(id + ".JdbcDriver", "org.postgresql.Driver");
			p.put(id + ".JdbcUrl", jdbcUrl);
			p.put(id + ".UserName", user);
			p.put(id + ".Password", password);
			p.put(id + ".JtaManaged", "true");
			return p;
		}

		public Connection getJdbcConnection() throws SQLException {
			return DriverManager.getConnection(jdbcUrl, user, password);
		}
	}
}
