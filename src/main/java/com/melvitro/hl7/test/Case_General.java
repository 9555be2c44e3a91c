package com.melvitro.hl7.test;

import ca.uhn.hl7v2.app.Connection;

import org.junit.After;
import org.junit.Before;

public class Case_General
{
	Connection hl7conn;
	Connection hl7connUpdateNotification;
	// tables are cleared at most once per run
	private static boolean already_cleared_databases = false;
	public static long TIMEOUT_BETWEEN_FEEDS = 200;
	
	@Before
	public void setUp() throws Exception
	{
		// get connection to HL7 server
		hl7conn = CommonTests.getHL7Connection();
		hl7connUpdateNotification = CommonTests.getHL7ConnectionNotification();
		
		// clear tables first time in
		if (Boolean.parseBoolean(CommonTests.props.getProperty("CLEAR_TABLES")) && !already_cleared_databases)
		{
			already_cleared_databases = true;
			CommonTests.clearTables();
		}
	}

	@After
	public void tearDown() throws Exception
	{
		if (hl7conn != null)
			hl7conn.close();
		if (hl7connUpdateNotification != null)
			hl7connUpdateNotification.close();
	}
}
