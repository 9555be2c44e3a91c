package com.melvitro.hl7.command;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.cfgmapper.CfgMapper;
import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Arrays;
import java.util.Iterator;

/**
 * This command class returns URL strings and network connections of services based on configuration
 * stored in the deviceConfig parameter.
 * 
 */

public class GetURLS
{
	private ArchiveLogMessage _logMessage = null;
	private HL7Device         _deviceConfig = null;
	
	public GetURLS(HL7Device deviceConfig, ArchiveLogMessage logMessage)
	{
		_deviceConfig = deviceConfig;
		_logMessage   = logMessage;
	}
	/**
	  * Returns the Pix Manager URL service as String URL, 
	  * reading the <b>SpiritPIXManager</b> Network Connection node in the device configuration.
	  */
	public String getPixManagerURL() throws ApplicationException
	{
		String url                       = null;
		Iterator<HL7NetworkConnection> i = Arrays.asList(_deviceConfig.getNetworkConnectionList()).iterator();
	  while(i.hasNext())
	  {
			HL7NetworkConnection nc = i.next();
			if (nc.getCN().equalsIgnoreCase("SpiritPIXManager"))
				url = nc.getHL7Hostname();
	  }
		return CfgMapper.rplc(url);
  }
	/**
	  * Returns the Pix Manager URL service as com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection object, 
	  * reading the <b>SpiritPIXManager</b> Network Connection node in the device configuration.
	  */
	public HL7NetworkConnection getPixManagerConnection() throws ApplicationException
	{
		HL7NetworkConnection connection  = null;
		Iterator<HL7NetworkConnection> i = Arrays.asList(_deviceConfig.getNetworkConnectionList()).iterator();
	  while(i.hasNext())
	  {
			HL7NetworkConnection nc = i.next();
			if (nc.getCN().equalsIgnoreCase("SpiritPIXManager"))
				connection = nc;
	  }
		return connection ;
  }
	/**
	  * Returns the Pdq Supplier URL service as String URL, 
	  * reading the <b>SpiritPDQSupplier</b> Network Connection node in the device configuration.
	  */
	public String getPdqSupplierURL() throws ApplicationException
	{
		String url                       = null;
		Iterator<HL7NetworkConnection> i = Arrays.asList(_deviceConfig.getNetworkConnectionList()).iterator();
	  while(i.hasNext())
	  {
			HL7NetworkConnection nc = i.next();
			if (nc.getCN().equalsIgnoreCase("SpiritPDQSupplier"))
				url = nc.getHL7Hostname();
	  }
		return CfgMapper.rplc(url);
  }
	/**
	  * Returns the Pdq Supplier URL service as com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection object, 
	  * reading the <b>SpiritPDQSupplier</b> Network Connection node in the device configuration.
	  */
	public HL7NetworkConnection getPdqSupplierConnection() throws ApplicationException
	{
		HL7NetworkConnection connection  = null;
		Iterator<HL7NetworkConnection> i = Arrays.asList(_deviceConfig.getNetworkConnectionList()).iterator();
	  while(i.hasNext())
	  {
			HL7NetworkConnection nc = i.next();
			if (nc.getCN().equalsIgnoreCase("SpiritPDQSupplier"))
				connection = nc;
	  }
		return connection ;
  }
	/**
	  * Returns the Pix Consumer URL service as String URL, 
	  * reading the <b>SpiritPIXConsumer</b> Network Connection node in the device configuration.
	  */
	public String getPixConsumerURL() throws ApplicationException
	{
		String url                       = null;
		Iterator<HL7NetworkConnection> i = Arrays.asList(_deviceConfig.getNetworkConnectionList()).iterator();
	  while(i.hasNext())
	  {
			HL7NetworkConnection nc = i.next();
			if (nc.getCN().equalsIgnoreCase("SpiritPIXConsumer"))
				url = nc.getHL7Hostname();
	  }
		return CfgMapper.rplc(url);
  }
	/**
	  * Returns the Pix Consumer URL service as com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection object, 
	  * reading the <b>SpiritPIXConsumer</b> Network Connection node in the device configuration.
	  */
	public HL7NetworkConnection getPixConsumerConnection() throws ApplicationException
	{
		HL7NetworkConnection nc = null;
		HL7NetworkConnection connection  = null;
		Iterator<HL7NetworkConnection> i = Arrays.asList(_deviceConfig.getNetworkConnectionList()).iterator();
	  while(i.hasNext())
	  {
			nc = i.next();
			if (nc.getCN().equalsIgnoreCase("SpiritPIXConsumer"))
				connection = nc;
	  }	
		return connection;
  }	
	/**
	  * Returns the Pe Consumer URL service as String URL, 
	  * reading the <b>SpiritPeConsumer</b> Network Connection node in the device configuration.
	  */
	public String getPeConsumerURL() throws ApplicationException
	{
		String url                       = null;
		Iterator<HL7NetworkConnection> i = Arrays.asList(_deviceConfig.getNetworkConnectionList()).iterator();
	  while(i.hasNext())
	  {
			HL7NetworkConnection nc = i.next();
			if (nc.getCN().equalsIgnoreCase("SpiritPeConsumer"))
				url = nc.getHL7Hostname();
	  }
		return CfgMapper.rplc(url);
  }
	/**
	  * Returns the Pe Consumer URL service as com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection object, 
	  * reading the <b>SpiritPeConsumer</b> Network Connection node in the device configuration.
	  */	
	public HL7NetworkConnection getPeConsumerConnection() throws ApplicationException
	{
		HL7NetworkConnection connection  = null;
		Iterator<HL7NetworkConnection> i = Arrays.asList(_deviceConfig.getNetworkConnectionList()).iterator();
	  while(i.hasNext())
	  {
			HL7NetworkConnection nc = i.next();
			if (nc.getCN().equalsIgnoreCase("SpiritPeConsumer"))
				connection = nc;
	  }	
		return connection;
  }
}
