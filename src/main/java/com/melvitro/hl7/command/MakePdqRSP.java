/*
 * Builds the HL7 response to a PDQ patient query from a PDQQueryResult. execute reads the inbound
 * MSH and first QPD, then reflectively creates an RSP_K21 structure matching the inbound HL7
 * version. It fills MSH with sender and receiver swapped, sets MSA, ERR and QAK from the result's
 * error flags and counts, and echoes QPD. It then adds one PID per patient and writes DSC when
 * more results remain. Any HL7 or I/O failure is rethrown as ApplicationException.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.util.DeepCopy;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.applications.pdq.PDQQueryResult;
import com.melvitro.hl7.mapping.HL72DTO;

import java.io.IOException;

public class MakePdqRSP implements HL7CommandInterface {
	private Message _message = null;
	private PDQQueryResult _response = null;
	private ArchiveLogMessage _logMessage = null;
	
	public MakePdqRSP(Message message, PDQQueryResult response,
				  ArchiveLogMessage logMessage) {
		this._message = message;
		this._response = response;
		this._logMessage = logMessage;
	}
	
	/**
	 * Builds the PDQ (K21) response message.
	 */
	@Override
	public Message execute() throws ApplicationException {
		try {
			String rspClassName = null;
			Message out = null;
			HL7Exception eb = null;

			_logMessage.addFine("Creating RSP");
			
			/* Log the response */
			_logMessage.addFine("_response.getPatients().size():" + this._response.getPatients().size());
			_logMessage.addFine("_response.getGenericError():" + this._response.getGenericError());
			_logMessage.addFine("_response.getDomainsNotRecognized():" + this._response.getDomainsNotRecognized());
			
			// Examine version of incoming message.  We'll try to keep
			// response version the same.
			Terser terserIN = new Terser(this._message);
			// The inbound MSH and first QPD are read once; QPD later supplies QAK-1 and is copied
			// whole into the response.
			Segment inboundMSH = (Segment) this._message.get("MSH");
			SegmentFinder finder = new SegmentFinder(this._message);
			Segment inboundQPD = (Segment) finder.findSegment("QPD", 0);
			
			String version = null;
			
			try {
				// The first component of MSH-12 gives the version; if reading it throws
				// HL7Exception, "2.5" is used instead.
				version = Terser.get(inboundMSH, 12, 0, 1, 1);
			} 
			catch (HL7Exception e) {
				version = "2.5";
			}
			
			// The class name is built from the version, so an inbound 2.5 message yields the
			// RSP_K21 class in HAPI's v25 model package and the reply keeps the caller's version.
			rspClassName = DefaultModelClassFactory.getVersionPackageName(version) + "message.RSP_K21";
			
			try {
				Class rspClass = Class.forName(rspClassName);
				out = (Message) rspClass.newInstance();
			} 
			catch (Exception e) {
				// Any reflective failure, such as no RSP_K21 class for the version, becomes an
				// HL7Exception that the outer catch turns into ApplicationException.
				eb = new HL7Exception("Can't instantiate RSP of " + "class " + rspClassName + ": " + e.getClass().getName(),e);
				eb.setStackTrace(e.getStackTrace());
				throw eb;
			}

			/**
			 * Setup Terser
			 */
			Terser terserOUT = new Terser(out);

			/**
			 * Fill in MSH segment
			 */
			Segment outboundMSH = (Segment) out.get("MSH");
			Segment outboundQPD = (Segment) out.get("QPD");
			Segment outboundDSC = (Segment) out.get("DSC");

			// Default response header fields are filled first so the explicit routing, type and
			// version sets below override them.
			DefaultApplication.fillResponseHeader(inboundMSH, outboundMSH);
					
			terserOUT.set("/MSH-3-1", terserIN.get("/MSH-5-1"));
			terserOUT.set("/MSH-3-2", terserIN.get("/MSH-5-2"));
			terserOUT.set("/MSH-3-3", terserIN.get("/MSH-5-3"));
			terserOUT.set("/MSH-4-1", terserIN.get("/MSH-6-1"));
			terserOUT.set("/MSH-4-2", terserIN.get("/MSH-6-2"));
			terserOUT.set("/MSH-4-3", terserIN.get("/MSH-6-3"));
			
			terserOUT.set("/MSH-5-1", terserIN.get("/MSH-3-1"));
			terserOUT.set("/MSH-5-2", terserIN.get("/MSH-3-2"));
			terserOUT.set("/MSH-5-3", terserIN.get("/MSH-3-3"));
			terserOUT.set("/MSH-6-1", terserIN.get("/MSH-4-1"));
			terserOUT.set("/MSH-6-2", terserIN.get("/MSH-4-2"));
			terserOUT.set("/MSH-6-3", terserIN.get("/MSH-4-3"));
			
			terserOUT.set("/MSH-9-1",  "RSP");
			terserOUT.set("/MSH-9-2",  "K22");
			terserOUT.set("/MSH-9-3",  "RSP_K21");
			
			terserOUT.set("/MSH-12", version);
			
			terserOUT.set("/MSH-18", "UNICODE UTF-8");

			/**
			 * Fill in MSA segment
			 */
			if(this._response.hasDomainNotRecognizedError() || this._response.hasGenericError()) {
				terserOUT.set("/MSA-1", "AE");
			}
			else {
				terserOUT.set("/MSA-1", "AA");
			}
			
			terserOUT.set("/MSA-2", Terser.get(inboundMSH, 10, 0, 1, 1));
			
			/**
			 * Fill in ERR segment
			 */
			if(this._response.hasDomainNotRecognizedError()) {
				// Every iteration writes the same ERR field paths, so ERR-2-4 ends up holding the
				// last unrecognised domain; the location is always QPD, sequence 1, field 8.
				for(int j = 0; j < this._response.getDomainsNotRecognized().length;j++ )  {
					terserOUT.set("/ERR-2-1","QPD");
					terserOUT.set("/ERR-2-2","1");
					terserOUT.set("/ERR-2-3","8");
					terserOUT.set("/ERR-2-4",String.valueOf(this._response.getDomainsNotRecognized()[j]));
					terserOUT.set("/ERR-3","204");
					terserOUT.set("/ERR-4","E");
					terserOUT.set("/ERR-8","Domain Not Recognized");
				}
			}
			else if(this._response.hasGenericError()) {
				//Error code 207
				terserOUT.set("/ERR-3","207");
				terserOUT.set("/ERR-4","E");
				terserOUT.set("/ERR-8",this._response.getGenericError());
			}
					
			/**
			 * Fill in QAK segment
			 */
			terserOUT.set("/QAK-1", Terser.get(inboundQPD, 2, 0, 1, 1));
			
			// QAK-2 precedence: any error gives AE, one or more patients gives OK, and a null or
			// empty patient list gives NF.
			if(this._response.hasDomainNotRecognizedError() || this._response.hasGenericError())    {
				terserOUT.set("/QAK-2","AE");
			}
			else if (this._response.getPatients() != null
					&& this._response.getPatients().size() > 0) {
				terserOUT.set("/QAK-2", "OK");
			} 
			else if (this._response.getPatients() == null
					|| (this._response.getPatients() != null && this._response.getPatients().size() == 0)) {
				terserOUT.set("/QAK-2", "NF");
			} 
			else {
				terserOUT.set("/QAK-2", "AE");
			}
			
			//QAK-4 Total hit count
			if(this._response.getHits() > 0) {
				terserOUT.set("/QAK-4", String.valueOf(this._response.getHits()));
			}
			
			//QAK-5 Hits in this payload
			if(this._response.getPayload() > 0) {
				terserOUT.set("/QAK-5", String.valueOf(this._response.getPayload()));
			}
			
			//QAK-6 Number of hits remaining
			if(this._response.getRemaining() > 0) {
				terserOUT.set("/QAK-6", String.valueOf(this._response.getRemaining()));
			}
			
			// Use DeepCopy to trivially copy QPD segment
			DeepCopy.copy(inboundQPD, outboundQPD);
			
			for( int i=0; i < this._response.getPatients().size(); i++ ) {
				// Add a new PID segment to RSP
				// One for each patient.
				Group outboundQUERY_RESPONSE = (Group) out.get("QUERY_RESPONSE", i);
				Segment outPID = (Segment) outboundQUERY_RESPONSE.get("PID");

				PixPatientDto patient = (PixPatientDto) _response.getPatients().get(i);
				//Map the profile patient to a application PID
				HL72DTO.mapPixPatient2PID(outPID, patient,version);
			}
			
			/* Is there more to process ? */
			if(this._response.isMoreResults()) {
				// When the result has more rows, DSC-1 carries the continuation value and DSC-2 is
				// set to "I".
				terserOUT.set("/DSC-1", String.valueOf(this._response.getContinuation()));
				terserOUT.set("/DSC-2", "I");
			}
			
			return out;
		}
		catch (HL7Exception e) {
			// The stack trace is copied so the ApplicationException shows where the HL7 failure
			// first occurred.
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
