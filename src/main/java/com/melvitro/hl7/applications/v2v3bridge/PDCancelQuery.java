/*
 * Handles a v2 PDQ cancel-query. It maps the request to a v3 query-cancel, sends it to the PDQ
 * supplier connection that GetURLS returns, and maps the v3 acknowledgement back to v2. Any
 * failure is turned into a v2 query response that carries the error text instead of an exception,
 * so the caller still receives a message to add its headers to.
 */
package com.melvitro.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v3.clients.PdqV3Consumer;
import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.mapping.v2v3.pdq.FindCandidatesQueryCancelMapper;
import com.spirit.hl7v3.mapping.v3v2.pdq.CancelQueryResponseMapper;
import com.spirit.hl7v3.util.CommandUtils;
import com.spirit.hl7v3.ws.common.MCCIIN000002UV01;
import com.spirit.hl7v3.ws.common.QUQIIN000003UV01Type;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.applications.pdq.PDQQueryResult;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.GetURLS;
import com.melvitro.hl7.command.MakePdqRSP;

import java.util.List;

public class PDCancelQuery extends BridgeApplication {
	
	private FindCandidatesQueryCancelMapper incomingMapper;
	private CancelQueryResponseMapper outgoingMapper;
	
	/**
	 * Both mappers receive the static configuration that super() has just tried to load; if that
	 * load failed they get whatever value the field already held.
	 */
	public PDCancelQuery(HL7Device deviceConfiguration) {
		super(deviceConfiguration);
		incomingMapper = new FindCandidatesQueryCancelMapper();
		incomingMapper.setMapperConfiguration(mapperConfiguration);
		outgoingMapper = new CancelQueryResponseMapper();
		outgoingMapper.setMapperConfiguration(mapperConfiguration);
	}

	@Override
	public Message execute(Message in, HL7NetworkConnection conn, boolean normalizeIDs, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) throws ApplicationException {
		// The sending facility only sets the log subject.
		String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
		log_message.setSubject("QUERY from " + sending_facility);
		
		Message v2response = null;
		
		try{
			log_message.addInfo( CommandUtils.currentTime() + ":[OK]PDCancelQuery.processMessage start" );
			// A new consumer is built for each message, so no connection state carries over
			// between calls.
			PdqV3Consumer consumer = new PdqV3Consumer();
			setConsumerConnection(consumer, device_config, conn, log_message);
			
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDCancelQuery.processMessage: URL Configured to:" + consumer.getEndpoint().toExternalForm());
	
		    long startTime = System.currentTimeMillis();
			// If the mapper returns an object of another type, this cast throws a
			// ClassCastException, which the catch below turns into an error response.
			QUQIIN000003UV01Type v3message = (QUQIIN000003UV01Type) (Object) incomingMapper.map_v2v3(in);
		    log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDCancelQuery.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
		    
		    startTime = System.currentTimeMillis();
			MCCIIN000002UV01 v3response = consumer.activateQueryCancelSend(v3message);			
		    log_message.addInfo( CommandUtils.currentTime() + ":[OK]PDCancelQuery.processMessage: V3 Pix Manager call end in " + (System.currentTimeMillis() - startTime) + " ms");
		    	    
		    startTime = System.currentTimeMillis();	
			v2response = outgoingMapper.map_v3v2(v3response);		      
		    log_message.addInfo( CommandUtils.currentTime() + ":[OK]PDCancelQuery.processMessage: outgoing V3 message converted in " + (System.currentTimeMillis() - startTime) + " ms");
		    log_message.addInfo( CommandUtils.currentTime() + ":[OK]PDCancelQuery.processMessage: adapting V2 response");	
		    
			return v2response;
			
		}catch(Throwable e1){
			log_message.addError( CommandUtils.currentTime() + ":[ERROR]PDCancelQuery.processMessage", e1);
			
			PDQQueryResult resp = new PDQQueryResult();
			log_message.addError("Error in Pix Query", e1);
			resp.setGenericError(e1.getMessage());
			v2response = new MakePdqRSP(in, resp, log_message).execute();
			
			return v2response;
		}	
	}
	
	@Override
	protected HL7NetworkConnection getConnection() throws ApplicationException {
		// The endpoint is the device's PDQ supplier connection, looked up again on each call.
		return new GetURLS(device_config, null).getPdqSupplierConnection();
	}	

	@Override
	protected String getAction() {
		return "HL7 BRIDGE PDQ Cancel QUERY";
	}

}
