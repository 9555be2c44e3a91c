/*
 * Contract for a device-bound HL7 service: it exposes device name, configuration and defaults,
 * reloads configuration, maps a message type and connection to a handling Application, and starts,
 * stops and reports running state.
 */
package com.melvitro.hl7.server;

import ca.uhn.hl7v2.app.Application;
import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;

public interface HL7Service {

	public String getDeviceName();

	public HL7Device getDeviceConfiguration();

	public HL7Device getDefaults();

	public void reloadConfiguration() throws Exception;

	public Application mappedApplication(String hl7MessageType,
			HL7NetworkConnection connection) throws ApplicationException;

	public void startService() throws Exception;

	public void stopService() throws Exception;

	public boolean isRunning();

}
