package com.melvitro.hl7.server;

import com.melvitro.hl7.test.IHE_EU_2013_PDQv2_Load;
import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.configuration.hl7.manager.HL7DeviceManager;
import com.spirit.hl7v3.server.V3Server;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import javax.ejb.embeddable.EJBContainer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The v2-v3 bridges (2900, 4500), the bridge update listener (2902) and the PIX update v3 listener (2381) of the
 * program started by Start, with their devices pointed at the v3 stand-in (V3Server) started in the same JVM.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ BridgeJobs.class, IHE_EU_2013_PDQv2_Load.class })
public class BridgeTest {

	// Read by BridgeJobs to check what the bridges sent on.
	static V3Server v3;
	static EJBContainer container;

	@BeforeClass
	public static void start() throws Exception {
		File config = new File("target/bridge-test-config");
		// Clears the files of an earlier run, so the configuration holds only the devices added
		// below.
		if (config.isDirectory())
			for (File f : config.listFiles())
				f.delete();
		// Set before the devices are added and before Start runs, so both use this directory.
		System.setProperty("pix.config.dir", config.getPath());
		System.setProperty("pix.log.dir", "target/log");
		String v3url = "http://localhost:8080/HL7V3/";
		add(new PixV2V3BridgeHL7ServerService().getDefaults(), "SpiritPIXManager", v3url + "pix/SpiritPIXManager",
				"SpiritPDQSupplier", v3url + "pdq/SpiritPDQSupplier");
		add(new PixV2V3BridgeUpdateHL7ServerService().getDefaults(), "SpiritPIXConsumer", v3url + "pix/SpiritPIXConsumer");
		add(new PamV2V3BridgeHL7ServerService().getDefaults(), "SpiritPeConsumer", v3url + "pam/SpiritPeConsumer",
				"SpiritPIXManager", v3url + "pix/SpiritPIXManager");
		v3 = V3Server.start();
		container = Start.start();
		// the HL7 servers open their ports in their own threads
		int[] ports = { 2900, 2902, 4500, 2381 };
		// Waits up to 300 × 100 ms = 30 s for each port in turn.
		for (int i = 0; i < ports.length; i++)
			for (int tries = 0; tries < 300; tries++) {
				try (Socket s = new Socket("localhost", ports[i])) {
					break;
				} catch (IOException e) {
					Thread.sleep(100);
				}
			}
	}

	/** Keeps a device with connections (name, URL, ...) added. */
	private static void add(HL7Device device, String... connections) throws Exception {
		// Connections come in pairs of name and URL; an odd count makes connections[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < connections.length; i += 2)
			device.addNetworkConnection(new HL7NetworkConnection(connections[i], connections[i + 1], 0));
		new HL7DeviceManager().addDevice(device, true);
	}

	@AfterClass
	public static void stop() {
		container.close();
		v3.stop();
	}
}
