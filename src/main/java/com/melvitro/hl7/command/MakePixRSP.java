/*
 * Builds an HL7 RSP^K23 answer to a PIX query from the inbound query message and a PIXQueryResult.
 * The constructor only stores its inputs, and execute does all the work. It reads MSH and the
 * first QPD of the inbound message and creates the response class that matches the inbound
 * version. It then swaps sender and receiver and sets the MSA, ERR and QAK status from the
 * result's error state. Finally it copies QPD and writes the returned identifiers and name into
 * the PID of the QUERY_RESPONSE group. HL7 and IO failures reach the caller as
 * ApplicationException.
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

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.applications.pix.PIXQueryResult;
import com.melvitro.hl7.util.PatientID;

import java.io.IOException;

/**
 * Holds the inputs for one response build; execute reads the fields but never reassigns them.
 */
public class MakePixRSP implements HL7CommandInterface {
	private Message _message = null;
	private PIXQueryResult _response = null;
	private HL7Device _deviceConfig = null;
	private ArchiveLogMessage _logMessage = null;
	
	/**
	 * Arguments are stored without null checks, but execute dereferences the message, result and
	 * log message, so those three must be non-null.
	 */
	public MakePixRSP(Message message, PIXQueryResult response, HL7Device deviceConfig, 
		 ArchiveLogMessage logMessage) {
		this._message = message;
		this._response = response;
		this._deviceConfig = deviceConfig;
		this._logMessage = logMessage;
	}
	
	/**
	 * Builds the PIX (K23) response message.
	 */
	@Override
	public Message execute() throws ApplicationException {
		try {
			Message out = null;
			String rspClassName = null;
			HL7Exception eb = null;
			this._logMessage.addFinest("MakePixRSP.execute()");
			// Only the patient is null-guarded here; the next lines call the result directly.
			this._logMessage.addFinest("QueryResponse.getPatient().getGivenName():" + ((this._response.getPatient() != null) ? this._response.getPatient().getGivenName() : "null"));
			this._logMessage.addFinest("QueryResponse.getIDs():" + this._response.getIDs());
			this._logMessage.addFinest("QueryResponse.getPatient().hasError():" + this._response.hasError());
			this._logMessage.addFinest("QueryResponse.getPatient().getError():" + this._response.getError());
			
			// Examine version of incoming message.  We'll try to keep
			// response version the same.
			Terser terserIN = new Terser(this._message);
			Segment inboundMSH = (Segment) this._message.get("MSH");
			SegmentFinder finder = new SegmentFinder(this._message);
			Segment inboundQPD = (Segment) finder.findSegment("QPD", 0);
			
			String version = null;
			
			try {
				// Takes component 1 of MSH-12; if Terser.get throws, version 2.5 is assumed.
				version = Terser.get(inboundMSH, 12, 0, 1, 1);
			} 
			catch (HL7Exception e) {
				version = "2.5";
			}
			
			// For version "2.5" this yields "ca.uhn.hl7v2.model.v25.message.RSP_K23", so the reply
			// uses the same structure version as the query.
			rspClassName = DefaultModelClassFactory.getVersionPackageName(version) + "message.RSP_K23";
			
			try {
				// Any reflection failure, such as no RSP_K23 class for the version, becomes an
				// HL7Exception, which the outer catch turns into an ApplicationException.
				Class rspClass = Class.forName(rspClassName);
				out = (Message) rspClass.newInstance();
			} 
			catch (Exception e) {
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
			Segment outboundERR = (Segment) out.get("ERR");
			
			//Find the PID associated with the "QUERY_RESPONSE"
			Group outboundQUERY_RESPONSE = (Group) out.get("QUERY_RESPONSE");
			// The first PID inside the QUERY_RESPONSE group receives all returned identifiers.
			Segment outboundPID = (Segment) outboundQUERY_RESPONSE.get("PID");

			// Header defaults are filled from the inbound MSH first, so the explicit sets below
			// override them.
			DefaultApplication.fillResponseHeader(inboundMSH, outboundMSH);
					
			// The inbound receiving application and facility (MSH-5, MSH-6) become the outbound
			// sender (MSH-3, MSH-4).
			terserOUT.set("/MSH-3-1", terserIN.get("/MSH-5-1"));
			terserOUT.set("/MSH-3-2", terserIN.get("/MSH-5-2"));
			terserOUT.set("/MSH-3-3", terserIN.get("/MSH-5-3"));
			terserOUT.set("/MSH-4-1", terserIN.get("/MSH-6-1"));
			terserOUT.set("/MSH-4-2", terserIN.get("/MSH-6-2"));
			terserOUT.set("/MSH-4-3", terserIN.get("/MSH-6-3"));
			
			// The inbound sender becomes the outbound receiver, completing the swap.
			terserOUT.set("/MSH-5-1", terserIN.get("/MSH-3-1"));
			terserOUT.set("/MSH-5-2", terserIN.get("/MSH-3-2"));
			terserOUT.set("/MSH-5-3", terserIN.get("/MSH-3-3"));
			terserOUT.set("/MSH-6-1", terserIN.get("/MSH-4-1"));
			terserOUT.set("/MSH-6-2", terserIN.get("/MSH-4-2"));
			terserOUT.set("/MSH-6-3", terserIN.get("/MSH-4-3"));
			
			terserOUT.set("/MSH-9-1",  "RSP");
			terserOUT.set("/MSH-9-2",  "K23");
			terserOUT.set("/MSH-9-3",  "RSP_K23");
			terserOUT.set("/MSH-12", version);

			/**
			 * Fill in MSA segment
			 */
			if(this._response.hasError()) {
				// Any error in the result gives AE; otherwise AA, even when no IDs were found.
				terserOUT.set("/MSA-1", "AE");
			}
			else {
				terserOUT.set("/MSA-1", "AA");
			}
			
			// MSA-2 echoes the inbound message control ID (MSH-10) so the caller can match the
			// reply.
			terserOUT.set("/MSA-2", Terser.get(inboundMSH, 10, 0, 1, 1));
			
			/**
			 * Fill in ERR segment
			 * AR: SEVERE APPLICATION ERROR (*)
			 * AE: APPLICATION ERROR (*)
			 * AA: APPLICATION ACCEPT ACK (*)
			 * CE: COMMIT ERROR
			 * CR: COMMIT REJECT
			 */
			if(this._response.hasError()) {
				switch(this._response.getError()) {
				case 1:
					// ERR-2 points to segment QPD, sequence 1, field 3, repetition 1, component 1;
					// code 204 is raised with warning severity.
					terserOUT.set("/ERR-2-1","QPD");
					terserOUT.set("/ERR-2-2","1");
					terserOUT.set("/ERR-2-3","3");
					terserOUT.set("/ERR-2-4","1");
					terserOUT.set("/ERR-2-5","1");
					terserOUT.set("/ERR-3","204");
					terserOUT.set("/ERR-4","W");
					if(this._response.getErrorMessage() != null) {
						terserOUT.set("/ERR-8",this._response.getErrorMessage());
					}
					break;
					
				case 2:
					// Same location as case 1, but it points to component 4 of the QPD-3
					// repetition.
					terserOUT.set("/ERR-2-1","QPD");
					terserOUT.set("/ERR-2-2","1");
					terserOUT.set("/ERR-2-3","3");
					terserOUT.set("/ERR-2-4","1");
					terserOUT.set("/ERR-2-5","4");
					terserOUT.set("/ERR-3","204");
					terserOUT.set("/ERR-4","W");
					
					if(this._response.getErrorMessage() != null) {
						terserOUT.set("/ERR-8",this._response.getErrorMessage());
					}
					break;
					
				case 3: //DOMAIN NOT RECOGNIZED (*)
					// Writes one ERR-2 repetition per unrecognized domain, with the domain value
					// in its fourth part. For example, two domains fill repetitions 0 and 1, while
					// ERR-3, ERR-4 and ERR-8 are rewritten with the same values on each pass. An
					// empty array writes no ERR data.
					for(int j = 0; j < this._response.getDomainsNotRecognized().length;j++ )  {
						terserOUT.set("/ERR()-2(" + j + ")-1","QPD");
						terserOUT.set("/ERR()-2(" + j + ")-2","1");
						terserOUT.set("/ERR()-2(" + j + ")-3","4");
						terserOUT.set("/ERR()-2(" + j + ")-4",String.valueOf(this._response.getDomainsNotRecognized()[j]));
						terserOUT.set("/ERR()-3","204");
						terserOUT.set("/ERR()-4","W");
						
						if(this._response.getErrorMessage() != null) {
							terserOUT.set("/ERR-8",this._response.getErrorMessage());
						}
					}
					break;
					
				default: //Error code 207 (*)
					// Any other error code reports 207 with error severity and locates only the
					// QPD segment.
					terserOUT.set("/ERR-2-1","QPD");
					terserOUT.set("/ERR-2-2","1");
					terserOUT.set("/ERR-3","207");
					terserOUT.set("/ERR-4","E");
					
					if(this._response.getErrorMessage() != null) {
						terserOUT.set("/ERR-8",this._response.getErrorMessage());
					}
				}//END switch
			}//END if(this._response.hasError())
			
			
			/**
			 * Fill in QAK segment
			 */
			terserOUT.set("/QAK-1", Terser.get(inboundQPD, 2, 0, 1, 1));
			
			// The error check comes first, so an error result gets AE even if IDs are present; a
			// null or empty ID array gives NF.
			if(this._response.hasError())    {
				terserOUT.set("/QAK-2","AE");
			}
			else if (this._response.getIDs() != null
					&& this._response.getIDs().length > 0) {
				terserOUT.set("/QAK-2", "OK");
			} 
			else if (this._response.getIDs() == null
					|| (this._response.getIDs() != null && this._response.getIDs().length == 0)) {
				terserOUT.set("/QAK-2", "NF");
			} 
			else {
				terserOUT.set("/QAK-2", "AE");
			}
			
			// Use DeepCopy to trivially copy QPD segment
			DeepCopy.copy(inboundQPD, outboundQPD);
			
			/* Go through the IDS */
			if (this._response.getIDs() != null
					&& this._response.getIDs().length > 0) {
				// Each ID at array position i goes to PID-3 repetition i; an entry with a null id
				// leaves that repetition unwritten. For example, IDs [a, null, c] fill repetitions
				// 0 and 2.
				for (int i = 0; i < this._response.getIDs().length; i++) {
					PatientID id = this._response.getIDs()[i];
					
					if (id.getId() != null) {
						Terser.set(outboundPID, 3, i, 1, 1, id.getId());
						// Component 4 carries the assigning authority as namespace, universal id
						// and its type; component 5 is the identifier type code.
						Terser.set(outboundPID, 3, i, 4, 1, id.getDomainNamespaceId());
						Terser.set(outboundPID, 3, i, 4, 2, id.getDomainUniversalId());
						Terser.set(outboundPID, 3, i, 4, 3, id.getDomainUniversalIdType());
						Terser.set(outboundPID, 3, i, 5, 1, id.getIdType());
					}
				}

				// Name fields are written only when at least one ID was returned; with no IDs, PID
				// stays empty even if a patient is present.
				if (this._response.getPatient() != null) {
					/* Process the name back */
					if (this._response.getPatient().getFamilyName() != null) {
						// PID-5 repetition 0 takes family, given, middle, suffix and prefix in
						// components 1 to 5, and each null part is skipped.
						Terser.set(outboundPID, 5, 0, 1, 1, this._response.getPatient().getFamilyName());
					}
					if (this._response.getPatient().getGivenName() != null) {
						Terser.set(outboundPID, 5, 0, 2, 1, this._response.getPatient().getGivenName());
					}
					if (this._response.getPatient().getMiddleName() != null) {
						Terser.set(outboundPID, 5, 0, 3, 1, this._response.getPatient().getMiddleName());
					}
					
					if (this._response.getPatient().getNameSuffix() != null) {
						Terser.set(outboundPID, 5, 0, 4, 1, this._response.getPatient().getNameSuffix());
					}
					if (this._response.getPatient().getNamePrefix() != null) {
						Terser.set(outboundPID, 5, 0, 5, 1, this._response.getPatient().getNamePrefix());
					}
				}

			} 
			
			// Returns the filled RSP_K23, including the QPD copied from the query.
			return out;
		}
		catch (HL7Exception e) {
			// The stack trace is copied so the wrapper reports where the HL7 failure occurred.
			ApplicationException eb = new ApplicationException(e);
			eb.setStackTrace(e.getStackTrace());
			throw (eb);
		}
		catch (IOException e) {
			// IO failures are wrapped the same way, so callers only handle ApplicationException.
			ApplicationException eb = new ApplicationException(e);
			eb.setStackTrace(e.getStackTrace());
			throw (eb);
		}
	}

}
