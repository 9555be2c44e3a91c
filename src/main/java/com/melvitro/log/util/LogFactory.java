package com.melvitro.log.util;

import java.util.HashMap;
import java.util.Map;

/**
 * One AuditLogger and one AuditTrailer per device name. The audit repository of a device is set by the system
 * properties pix.audit.transport (udp or tcp, default udp), pix.audit.host (default 127.0.0.1) and pix.audit.port
 * (default 514).
 */
public class LogFactory {

	private static Map<String, AuditLogger> loggers = new HashMap<String, AuditLogger>();
	private static Map<String, AuditTrailer> trailers = new HashMap<String, AuditTrailer>();

	private LogFactory() {
	}

	public static synchronized AuditLogger getAuditLogger(String deviceName) {
		AuditLogger logger = loggers.get(deviceName);
		if (logger == null) {
			logger = new AuditLogger(deviceName);
			loggers.put(deviceName, logger);
		}
		return logger;
	}

	public static synchronized AuditTrailer getAuditTrailer(String deviceName) {
		AuditTrailer trailer = trailers.get(deviceName);
		if (trailer == null) {
			trailer = new AuditTrailer(deviceName, System.getProperty("pix.audit.transport", "udp"),
					System.getProperty("pix.audit.host", "127.0.0.1"), Integer.getInteger("pix.audit.port", 514));
			trailers.put(deviceName, trailer);
		}
		return trailer;
	}

	/** The trailer of a client that names its audit repository itself. */
	public static synchronized AuditTrailer getAuditTrailer(String name, String transport, String host, int port) {
		AuditTrailer trailer = getAuditTrailer(name);
		trailer.setRepository(transport, host, port);
		return trailer;
	}
}
