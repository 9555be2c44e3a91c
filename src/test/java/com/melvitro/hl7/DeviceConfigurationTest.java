package com.melvitro.hl7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvitro.hl7.command.GetURLS;
import com.melvitro.hl7.server.PixHL7ServerService;
import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.configuration.hl7.dataobjects.PixExtension;
import com.spirit.configuration.hl7.manager.HL7DeviceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** The PIX Manager's default device, with a consumer connection added, kept in and read back from the config folder. */
public class DeviceConfigurationTest {

	@After
	public void tearDown() {
		System.clearProperty("pix.config.dir");
		System.clearProperty("pix.consumer.url");
	}

	@Test
	public void deviceKeepsConnectionsAndPixExtension() throws Exception {
		File dir = Files.createTempDirectory("pixcfg").toFile();
		System.setProperty("pix.config.dir", dir.getPath());
		System.setProperty("pix.consumer.url", "http://127.0.0.1:8080/pixconsumer");
		HL7Device device = new PixHL7ServerService().getDefaults();
		HL7NetworkConnection consumer = new HL7NetworkConnection("SpiritPIXConsumer", "${pix.consumer.url}", 0);
		consumer.setHL7CipherSuite(new String[] { "TLS_AES_128_GCM_SHA256" });
		consumer.setHL7Encrypted(true);
		device.addNetworkConnection(consumer);

		HL7DeviceManager manager = new HL7DeviceManager();
		assertFalse(manager.isDeviceExisting("SpiritPIXManager"));
		manager.addDevice(device, false);
		assertTrue(new File(dir, "SpiritPIXManager.xml").isFile());

		HL7Device read = new HL7DeviceManager().getDeviceForName("SpiritPIXManager");
		HL7NetworkConnection[] conns = read.getNetworkConnectionList();
		assertEquals(2, conns.length);
		assertEquals("SpiritPixManagerConnection", conns[0].getCN());
		assertEquals(2399, conns[0].getHL7Port());
		assertFalse(conns[0].isHL7Encrypted());
		assertTrue(conns[1].isHL7Encrypted());
		assertArrayEquals(new String[] { "TLS_AES_128_GCM_SHA256" }, conns[1].getHL7CipherSuite());
		assertEquals("http://127.0.0.1:8080/pixconsumer", new GetURLS(read, null).getPixConsumerURL());
		assertArrayEquals(device.getHL7MessageTypes(), read.getHL7MessageTypes());

		PixExtension pix = read.getPixExtension();
		assertEquals("1.3.6.1.4.1.21998.1.1.0", pix.getPixLinkDomainTranslated());
		assertEquals("40", pix.getPixUpperTreshold());
		assertEquals("8", pix.getPixLowerTreshold());
		assertEquals(3, pix.getPixMatchingListAttributes().length);
		assertEquals("GivenName", pix.getPixMatchingListAttributes()[1].getCN());
		assertEquals("20", pix.getPixMatchingListAttributes()[1].getPixMatchingValue());
		assertArrayEquals(new String[] { "UPDATE" }, pix.getPixUpdateMode());

		// a device already kept is not replaced unless asked to
		read.setHL7FacilityName("OTHER");
		manager.addDevice(read, false);
		assertEquals("TIANI-SPIRIT", manager.getDeviceForName("SpiritPIXManager").getHL7FacilityName());
		manager.addDevice(read, true);
		assertEquals("OTHER", manager.getDeviceForName("SpiritPIXManager").getHL7FacilityName());
	}
}
