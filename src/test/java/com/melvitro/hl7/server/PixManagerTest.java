package com.melvitro.hl7.server;

import com.melvitro.hl7.test.CommonTests;
import com.melvitro.hl7.test.IHE_NA_HITSP_Valid;
import com.melvitro.hl7.test.PDQ_Case1_QUERY;
import com.melvitro.hl7.test.PIX_Audit_Test;
import com.melvitro.hl7.test.PIX_Case01_FEED;
import com.melvitro.hl7.test.PIX_Case02_FEED;
import com.melvitro.hl7.test.PIX_Case03_FEED;
import com.melvitro.hl7.test.PIX_Case04_MERGE;
import com.melvitro.hl7.test.PIX_Case05_QUERY;
import com.melvitro.hl7.test.PIX_Case07_UNLINK;
import com.melvitro.hl7.test.PIX_Case08_LINK;
import com.melvitro.hl7.test.PIX_Case09_ROLLBACK;
import com.melvitro.hl7.test.PIX_Case11_FEED;
import com.melvitro.hl7.test.PIX_Case12_QUERY;
import com.melvitro.hl7.test.PIX_Case13_DECLAREDSAME;
import com.melvitro.hl7.test.PIX_Case15_QUERY_ALL;
import com.melvitro.hl7.test.PIX_Case16_FEED;
import com.melvitro.hl7.test.PIX_Case17_FEED;
import com.melvitro.hl7.test.PIX_Case18_CONCURRENT_FEED;
import com.melvitro.hl7.test.PIX_Case20_FEED;
import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.PixMatching;
import com.spirit.configuration.hl7.manager.HL7DeviceManager;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;

import javax.ejb.embeddable.EJBContainer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The PIX Manager's jobs, run by the project's own test cases (com.melvitro.hl7.test) against the program started by
 * Start, with a device configuration that knows the identity domains of the test feeds. The cases share the database;
 * PIX_Audit_Test feeds FD001 before PIX_Case01 does; PIX_Case18 looks its two patients up by the demographics they are
 * fed with, before PIX_Case01 updates them.
 * Left out, as their assertions cannot hold together with the others (see README, Tests): PIX_Case06_FEED,
 * PIX_Case10_NOTIFICATION, PIX_Case14_FEED.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ PIX_Audit_Test.class, PIX_Case18_CONCURRENT_FEED.class, PIX_Case01_FEED.class,
		PIX_Case02_FEED.class, PIX_Case03_FEED.class, PIX_Case04_MERGE.class, PIX_Case07_UNLINK.class,
		PIX_Case08_LINK.class, PIX_Case09_ROLLBACK.class, PIX_Case11_FEED.class, PIX_Case12_QUERY.class,
		PIX_Case13_DECLAREDSAME.class, PIX_Case16_FEED.class, PIX_Case17_FEED.class, PIX_Case20_FEED.class,
		IHE_NA_HITSP_Valid.class, PixManagerJobs.class, PIX_Case05_QUERY.class, PDQ_Case1_QUERY.class, PIX_Case15_QUERY_ALL.class,
		QueryJobs.class })
public class PixManagerTest {

	static EJBContainer container;
	static Date started;
	static Date listening;

	@BeforeClass
	public static void start() throws Exception {
		File config = new File("target/test-config");
		if (config.isDirectory())
			for (File f : config.listFiles())
				f.delete();
		System.setProperty("pix.config.dir", config.getPath());
		System.setProperty("pix.log.dir", "target/log");
		HL7Device device = new PixHL7ServerService().getDefaults();
		// the domains of the test feeds; of two with the same universal id, the last one completes an id without namespace
		String[] domains = { "SVNR&1.2.40.0.10.1.4.1.1", "&1.2.40.0.10.1.4.1.1", "&1.2.40.0.10.1.4.1.22",
				"&1.2.40.0.10.1.6.1.1.1.377.1.1.3.1", "&1.2.40.0.10.1.6.1.1.1.382.1.1.3.1",
				"&1.2.40.0.10.1.6.1.1.1.377.1.1.2.1", "&1.2.40.0.10.1.6.1.1.1.377.2.1.2.1",
				"&1.2.40.0.10.1.6.1.1.1.382.1.1.2.1", "&1.2.40.0.10.1.6.1.1.1.382.2.1.2.1",
				"&1.2.40.0.10.1.6.1.1.1.400.1.1.2.1",
				"382.2.1.3.1&1.2.40.0.10.1.6.1.1.1.382.2.1.3.1", "&1.2.40.0.10.1.6.1.1.1.382.2.1.3.1",
				"&1.2.40.0.10.1.6.1.1.1.382.3.1.3.1", "&1.2.40.0.10.1.6.1.1.1.400.1.1.3.1",
				"&1.2.40.0.10.1.6.1.1.1.400.2.1.3.1", "&1.2.40.0.10.1.6.1.1.1.400.3.1.3.1",
				"354.1.1.3.11&1.2.40.0.10.1.6.1.1.1.354.1.1.3.1", "IHEFACILITY&1.3.6.1.4.1.21367.3000.1.6",
				"200.1.1&1.3.6.1.4.1.21998.99.1.2", "201.1.1&1.3.6.1.4.1.21998.99.1.3", "&2.16.840.1.113883.4.1",
				"IHENA&1.3.6.1.4.1.21367.2010.1.2.300", "&1.3.6.1.4.1.21367.2010.1.3.3.330" };
		PixMatching[] sources = new PixMatching[domains.length];
		for (int i = 0; i < domains.length; i++)
			sources[i] = new PixMatching("domain" + i, "^^^" + domains[i] + "&ISO");
		device.getPixExtension().setPixIdentitySources(sources);
		// weights sum to 100 as in getDefaults(): the social security number takes 15 of the family name's 50, since
		// PIX_Case08 keeps apart patients that differ in it alone, PIX_Case01 links family names 2 of 10 letters apart,
		// PIX_Case11 keeps apart given names 4 of 8 letters apart, PIX_Case13 lists FakeFakeGates as a duplicate of Gates
		device.getPixExtension().setPixMatchingListIDs(new PixMatching[] { new PixMatching("SOCIAL_SECURITY_NUMBER", "15") });
		device.getPixExtension().setPixMatchingListAttributes(new PixMatching[] { new PixMatching("FamilyName", "35"),
				new PixMatching("GivenName", "20"), new PixMatching("Birthdate", "30") });
		// PIX_Case01: an update replaces the social security number
		device.getPixExtension().setPixUpdateableDomains(new String[] { "1.2.40.0.10.1.4.1.1" });
		new HL7DeviceManager().addDevice(device, true);
		started = new Date();
		container = Start.start();
		// the HL7 servers open their ports in their own threads
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("localhost", 2399)) {
				// each server audits its start just after it opens its port
				for (int j = 0;; j++) {
					try {
						CommonTests.retrieveAudit("E", started, listening = new Date());
						return;
					} catch (IndexOutOfBoundsException e) {
						if (j == 100)
							throw e;
						Thread.sleep(100);
					}
				}
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("The PIX Manager did not open port 2399 within 30 s (see target/log)");
	}

	@AfterClass
	public static void stop() {
		container.close();
	}
}
