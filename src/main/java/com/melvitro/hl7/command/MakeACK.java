/*
 * Builds the acknowledgement for the incoming message. It starts from HAPI's default ACK for the
 * first MSH segment, swaps the sending and receiving application and facility from the incoming
 * header, and resets the message type. HL7 and I/O errors are rethrown as ApplicationException
 * with the original stack trace.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.IOException;

/**
 * Generating ACK with proper receiving and sending applications details switched
 * based on incoming message MSH fields values
 * 
 */
public class MakeACK implements HL7CommandInterface
{
	private Message   _message       = null;
	private HL7Device _deviceConfig  = null;
	private ArchiveLogMessage _logMessage    = null;
	
	public MakeACK(Message message, HL7Device deviceConfig, ArchiveLogMessage logMessage)
	{
		_message = message;
		_deviceConfig = deviceConfig;
		_logMessage = logMessage;
	}
	
	public Message execute() throws ApplicationException
	{
		try
		{
			SegmentFinder finder = new SegmentFinder(_message);
			Segment msh   = finder.findSegment("MSH", 0);		  
			Message  ack  = DefaultApplication.makeACK(msh);
			Terser terserACK = new Terser(ack);
			Terser terserIN  = new Terser(_message);
			// MSH-3 and MSH-4 (sending application and facility) take the incoming MSH-5 and MSH-6
			// (receiving), and the reverse is done below. All three parts of each are copied:
			// namespace ID, universal ID and universal ID type.
			terserACK.set("/MSH-3-1", terserIN.get("/MSH-5-1"));
			terserACK.set("/MSH-3-2", terserIN.get("/MSH-5-2"));
			terserACK.set("/MSH-3-3", terserIN.get("/MSH-5-3"));
			terserACK.set("/MSH-4-1", terserIN.get("/MSH-6-1"));
			terserACK.set("/MSH-4-2", terserIN.get("/MSH-6-2"));
			terserACK.set("/MSH-4-3", terserIN.get("/MSH-6-3"));
			terserACK.set("/MSH-5-1", terserIN.get("/MSH-3-1"));
			terserACK.set("/MSH-5-2", terserIN.get("/MSH-3-2"));
			terserACK.set("/MSH-5-3", terserIN.get("/MSH-3-3"));
			terserACK.set("/MSH-6-1", terserIN.get("/MSH-4-1"));
			terserACK.set("/MSH-6-2", terserIN.get("/MSH-4-2"));
			terserACK.set("/MSH-6-3", terserIN.get("/MSH-4-3"));
			// Message code and structure become ACK while the trigger event is kept, so an
			// incoming ADT^A01 is answered with ACK^A01^ACK.
			terserACK.set("/MSH-9-1", "ACK");
			terserACK.set("/MSH-9-2", terserIN.get("/MSH-9-2"));
			terserACK.set("/MSH-9-3", "ACK");
		  return ack;
		}
		catch(HL7Exception e)
		{
		  ApplicationException eb=new ApplicationException(e);
	 	  eb.setStackTrace(e.getStackTrace());
		  throw eb;		
		}
		catch(IOException ee)
		{
		  ApplicationException eb=new ApplicationException(ee);
	 	  eb.setStackTrace(ee.getStackTrace());
		  throw eb;
		}
	}
}
