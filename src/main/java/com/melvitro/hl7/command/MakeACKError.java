/*
 * Builds an HL7 error acknowledgement (MSA-1 "AE") for a message that could not be processed.
 * execute lets HAPI build an ACK skeleton from the inbound MSH, then uses one Terser per message
 * to swap the sending and receiving parties and to echo the trigger event and control ID. It
 * records the error text in MSA-3 and the caller's segment, sequence and field in ERR-1. HL7 and
 * I/O failures surface as ApplicationException.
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

public class MakeACKError implements HL7CommandInterface {
	private Message _message = null;
	private HL7Device _deviceConfig = null;
	private ArchiveLogMessage _logMessage = null;
	private Throwable _error = null;
	private String _segment;
	private String _sequence;
	private String _field = null;
	
	public MakeACKError(Message message, HL7Device deviceConfig, Throwable error, String segment, String sequence, String field, 
			ArchiveLogMessage logMessage) {
		this._message = message;
		this._deviceConfig = deviceConfig;
		this._logMessage = logMessage;
		this._error = error;
		this._segment = segment;
		this._sequence = sequence;
		this._field = field;
	}
	
	@Override
	public Message execute() throws ApplicationException {
		// Build the response.
		Message ack;
		try {
			SegmentFinder finder = new SegmentFinder(_message);

			// Only the first MSH occurrence (index 0) of the inbound message seeds the ACK
			// skeleton.
			Segment msh = (Segment) finder.findSegment("MSH", 0);
			ack = DefaultApplication.makeACK(msh);
			
			Terser terserACK = new Terser(ack);
			Terser terserIN = new Terser(_message);
			// Fill out new ACK header pieces from received message
			terserACK.set("/MSH-3-1", terserIN.get("/MSH-5-1"));
			// The ACK's sending application and facility take the inbound receiving values, so the
			// reply is addressed back to the sender; each of the three components is copied on its
			// own.
			terserACK.set("/MSH-3-2", terserIN.get("/MSH-5-2"));
			terserACK.set("/MSH-3-3", terserIN.get("/MSH-5-3"));
			terserACK.set("/MSH-4-1", terserIN.get("/MSH-6-1"));
			terserACK.set("/MSH-4-2", terserIN.get("/MSH-6-2"));
			terserACK.set("/MSH-4-3", terserIN.get("/MSH-6-3"));
			
			// Mirror swap: the inbound sender becomes the ACK's receiver.
			terserACK.set("/MSH-5-1", terserIN.get("/MSH-3-1"));
			terserACK.set("/MSH-5-2", terserIN.get("/MSH-3-2"));
			terserACK.set("/MSH-5-3", terserIN.get("/MSH-3-3"));
			terserACK.set("/MSH-6-1", terserIN.get("/MSH-4-1"));
			terserACK.set("/MSH-6-2", terserIN.get("/MSH-4-2"));
			terserACK.set("/MSH-6-3", terserIN.get("/MSH-4-3"));
			
			terserACK.set("/MSH-9-1",  "ACK");
			//Set the Trigger Event to be same as what was sent
			terserACK.set("/MSH-9-2", terserIN.get("/MSH-9-2"));
			terserACK.set("/MSH-9-3",  "ACK");
			
			// Fill the MSA segment
			terserACK.set("/MSA-1-1", "AE");
			// MSA-2 echoes the inbound control ID (MSH-10) so the sender can match this ACK to its
			// message.
			terserACK.set("/MSA-2-1", terserIN.get("/MSH-10-1"));
			
			// Fill the error message
			if( _error != null )
				terserACK.set("/MSA-3-1", _error.getMessage());
			else
				terserACK.set("/MSA-3-1", "Unknown Error");
			
			//Reporting the segment in which error occurred.
			terserACK.set("/ERR-1-1",_segment);
			
			//Sequence of the field, rather any subfield in which error occurred
			terserACK.set("/ERR-1-2",_sequence);
			
			//ID of the field
			terserACK.set("/ERR-1-3",_field);
			
			//Error code 207
			terserACK.set("/ERR-1-4","207");
			
			return ack;
			
		} 
		catch (HL7Exception e) {
			// Copying the stack trace makes the thrown ApplicationException point at the original
			// failure rather than at this catch block.
			ApplicationException eb = new ApplicationException(e);
			eb.setStackTrace(e.getStackTrace());
			throw (eb);
		}
		catch (IOException e) {
			ApplicationException eb = new ApplicationException(e);
			eb.setStackTrace(e.getStackTrace());
			throw (eb);
		}
	}

}
