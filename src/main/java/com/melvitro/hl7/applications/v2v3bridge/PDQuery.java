/*
 * Bridges an HL7 v2 patient demographics query to an HL7 v3 web service and turns the v3 answer
 * back into a v2 response. execute can first normalize the domains requested in QPD-8. It then
 * builds a continuation request when the inbound DSC-1 carries a pointer, or a find-candidates
 * request otherwise, and sends it through a PdqV3Consumer. The v3 reply is mapped back to v2 and
 * adjusted in three ways: PID-3 identifier types are filled from configuration, DSC is set when
 * more results remain, and the response QPD is replaced by the inbound one. The three mappers
 * share the inherited mapperConfiguration, and failures inside the try become an RSP built by
 * MakePdqRSP.
 */
package com.melvitro.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v3.clients.PdqV3Consumer;
import com.spirit.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.mapping.v2v3.pdq.FindCandidatesQueryMapper;
import com.spirit.hl7v3.mapping.v2v3.pdq.QueryContinuationMapper;
import com.spirit.hl7v3.mapping.v3v2.pdq.FindCandidatesQueryResponseMapper;
import com.spirit.hl7v3.util.CommandUtils;
import com.spirit.hl7v3.ws.common.MCCIMT000300UV01AttentionLine;
import com.spirit.hl7v3.ws.common.PRPAIN201305UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201306UV02;
import com.spirit.hl7v3.ws.common.QUQIIN000003UV01Type;
import com.spirit.hl7v3.ws.common.SC;
import com.spirit.hl7v3.ws.common.ST;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.applications.pdq.PDQQueryResult;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.GetQPD8DesiredDomains;
import com.melvitro.hl7.command.GetURLS;
import com.melvitro.hl7.command.MakePdqRSP;
import com.melvitro.hl7.command.NormalizeDomain;
import com.melvitro.hl7.command.SetQPD8DesiredDomains;
import com.melvitro.hl7.command.base.WrongDomainException;
import com.melvitro.hl7.util.PatientID;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.List;

public class PDQuery extends BridgeApplication {

  private FindCandidatesQueryMapper incomingMapper = null;

  private QueryContinuationMapper continuationMapper = null;

  private FindCandidatesQueryResponseMapper outgoingMapper = null;
  
  /**
   * Maps a domain root, read from PID-3 component 4 subcomponent 2, to the identifier type written
   * into PID-3 component 5 of the response; when it is null or empty, the completion step in
   * execute is skipped.
   */
  private Hashtable<String,String> domainIdTypes;
  
  public PDQuery(HL7Device deviceConfiguration) {
    super(deviceConfiguration);
    // Read from device_config, which the superclass constructor sets, so this must follow the
    // super call.
    this.domainIdTypes = getDomainIdTypeList(this.device_config);
    this.incomingMapper = new FindCandidatesQueryMapper();
    // Each mapper gets its configuration here; a mapper used before this call would have none.
    this.incomingMapper.setMapperConfiguration(this.mapperConfiguration);
    this.continuationMapper = new QueryContinuationMapper();
    this.continuationMapper.setMapperConfiguration(this.mapperConfiguration);
    this.outgoingMapper = new FindCandidatesQueryResponseMapper();
    this.outgoingMapper.setMapperConfiguration(this.mapperConfiguration);
  }

  @Override
  public Message execute(Message in, HL7NetworkConnection conn, boolean normalizeIDs, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) throws ApplicationException{

    PipeParser pipeparser = new PipeParser();
    String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
    log_message.setSubject("QUERY from " + sending_facility);
    log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage start");
    long startTime;
    Message v2response = null;
    // Declared outside the try so the WrongDomainException handler can report which QPD-8 entry
    // failed: if normalizing the third entry throws, i is 2 and the RSP lists domain 3.
    int i = 0;
    try {
      if (normalizeIDs) {
        log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: normalize domains");
        // Each PatientID is replaced in the array, and the whole array is written back into QPD-8
        // before the message is encoded or mapped, so every later step sees the normalized
        // domains.
        PatientID[] patientIds = new GetQPD8DesiredDomains(in, log_message).execute2();
        for (i = 0; i < patientIds.length; i++) {
          patientIds[i] = new NormalizeDomain(patientIds[i], in, log_message, device_config).execute();
        }
        new SetQPD8DesiredDomains(in, patientIds, device_config, log_message).execute();
      }

      // Encoded after normalization; getPDQResponseMessage later copies this QPD into the
      // response, so the response echoes the normalized query.
      String incomingV2Message = pipeparser.encode(in);
      
      PdqV3Consumer consumer = new PdqV3Consumer();
      // Must run before getEndpoint below, which reads the endpoint this call configures.
      setConsumerConnection(consumer, this.device_config, conn, log_message);
      log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: URL Configured to:"
          + consumer.getEndpoint().toExternalForm());
      
      Segment inboundRCP = (Segment)in.get("RCP");
      Segment inboundDSC = (Segment)in.get("DSC");
      
      PRPAIN201306UV02 v3response;
      startTime = System.currentTimeMillis();
      // Terser.get(segment, field, repetition, component, subcomponent) reads DSC-1 here; a
      // present pointer selects the continuation path.
      if (inboundDSC != null && Terser.get(inboundDSC, 1, 0, 1, 1) != null) {
        
        String continuationPointer = Terser.get(inboundDSC, 1, 0, 1, 1);
        log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: Continuation Query selected");
        // A whitespace-only pointer throws a plain Exception, which the generic handler turns into
        // an error RSP.
        if (continuationPointer == null || continuationPointer.trim().length() == 0) {
          throw new Exception("Empty Continuation Pointer");
        }
        log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: Continuation Pointer:" + continuationPointer);
        // A null updatableFields selects the one-argument mapping; otherwise the listed field
        // updates are passed to the mapper.
        QUQIIN000003UV01Type v3message = updatableFields == null ?
        (QUQIIN000003UV01Type) this.continuationMapper.map_v2v3(in) :
        (QUQIIN000003UV01Type) this.continuationMapper.map_v2v3(in, updatableFields);
        // Adds the pointer to the mapped message's attention lines, or overwrites it there, before
        // sending.
        setContinuationPointer(continuationPointer, v3message);
        log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime)
            + " ms");
        startTime=System.currentTimeMillis();
        v3response = consumer.activateQueryContinueSend(v3message);
        
      } else {
        
        PRPAIN201305UV02 v3message = updatableFields == null ?
        (PRPAIN201305UV02) this.incomingMapper.map_v2v3(in) :
        (PRPAIN201305UV02) this.incomingMapper.map_v2v3(in, updatableFields);
        log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime)
            + " ms");
        startTime=System.currentTimeMillis(); 
        v3response = consumer.findCandidatesQuerySend(v3message);
        
      }
      log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: V3 Pix Manager call end in " + (System.currentTimeMillis() - startTime)
      + " ms");
      startTime= System.currentTimeMillis();
      v2response = this.outgoingMapper.map_v3v2(v3response);
      log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: outgoing V3 message converted in " + (System.currentTimeMillis() - startTime)
      + " ms");
      log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: adapting V2 response");
      if (domainIdTypes != null && domainIdTypes.keySet().size() > 0) {
        log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: Completing ID Types from Configuration");
        startTime= System.currentTimeMillis();
        // Each QUERY_RESPONSE group holds one PID; the groups are cast to Group to reach it.
        Structure[] inboundPIDs = v2response.getAll("QUERY_RESPONSE");
        for(int k=0;k<inboundPIDs.length;k++) {
          Segment pid = (Segment)((Group)inboundPIDs[k]).get("PID");
          // Number of PID-3 repetitions, so every returned identifier is checked.
          int IdsNumber = pid.getField(3).length;
          for(int m=0;m<IdsNumber;m++) {
            // For example, if the table maps this root to MR, PID-3.5 of repetition m becomes MR;
            // repetitions whose root is absent or unknown are left as they are.
            String domainRoot = Terser.get(pid,3,m,4,2);
            if (domainRoot != null && domainIdTypes.get(domainRoot) != null){
              Terser.set(pid, 3, m, 5, 1,domainIdTypes.get(domainRoot));
            }
          }
        }
        log_message.addInfo(CommandUtils.currentTime() + ":[OK]PDQuery.processMessage: Completing ID Types from Configuration Completed in " +
                (System.currentTimeMillis() - startTime) + "ms");
      }
      Terser terserOUT = new Terser(v2response);
      Segment outboundQAK = (Segment)v2response.get("QAK");
      // DSC is filled only when the query set RCP-2 and the response QAK-6 parses to a number
      // above zero; a non-numeric QAK-6 throws NumberFormatException, which ends in the generic
      // error RSP.
      if (inboundRCP != null
          && Terser.get(inboundRCP, 2, 0, 1, 1)!= null
          && Terser.get(outboundQAK, 6, 0, 1, 1)!= null
          && Integer.parseInt(Terser.get(outboundQAK, 6, 0, 1, 1)) > 0) {
        // The pointer comes from the v3 response so that a later query can send it back in DSC-1
        // and take the continuation path above.
        terserOUT.set("/DSC-1", FindCandidatesResponseExtractor.extractContinuationPointer(v3response));
        terserOUT.set("/DSC-2", "I");        
      }
      // Rebuilds the response through text so that the QPD segment can be swapped for the inbound
      // one.
      v2response = getPDQResponseMessage(v2response, incomingV2Message, pipeparser);
      
      return v2response;
    } catch (WrongDomainException dre){
        log_message.addError(CommandUtils.currentTime() + ":[ERROR]PDQuery.processMessage", dre);
        PDQQueryResult resp = new PDQQueryResult();
        log_message.addError("Error in PDQ Query", dre);
        resp.setGenericError(dre.getMessage());
        // The index is 1-based: the loop position where normalization stopped, plus one.
        resp.setDomainsNotRecognized(new int[] {i+1});
        Message rsp = new MakePdqRSP(in,resp,log_message).execute();
        return rsp;
    } catch (Throwable e) {
        log_message.addError(CommandUtils.currentTime() + ":[ERROR]PDQuery.processMessage", e);
        PDQQueryResult resp = new PDQQueryResult();
        log_message.addError("Error in Pix Query", e);
        resp.setGenericError(e.getMessage());
        Message rsp = new MakePdqRSP(in,resp,log_message).execute();
        return rsp;
    }
  }

  /**
   * Modify V3 message adding continuation pointer request
   * @param continuationPointer continuation pointer to be embedded in V3 message
   * @param body V3 continuation message to modify
   */
  private void setContinuationPointer(String continuationPointer, QUQIIN000003UV01Type body) {

    MCCIMT000300UV01AttentionLine responseAttentionLine = null;

    // If several attention lines match the code system and code, the last one wins.
    for (int i = 0; i < body.getAttentionLine().size(); i++) {
      if (
          body.getAttentionLine().get(i).getKeyWordText() != null &&
          "1.3.6.1.4.1.21998.2.1.10.14".equals(body.getAttentionLine().get(i).getKeyWordText().getCodeSystem()) &&
          "CONTINUATION_POINTER".equals(body.getAttentionLine().get(i).getKeyWordText().getCode())
      ) {
        responseAttentionLine = body.getAttentionLine().get(i);
      }
    }

    // When no matching line exists, one is created with the fixed keyword code, code system and
    // SEQ_SYNCH value and appended, so the message always ends up carrying the pointer.
    if (responseAttentionLine == null) {
      responseAttentionLine = new MCCIMT000300UV01AttentionLine();
      SC sc = new SC();
      sc.setCode("CONTINUATION_POINTER");
      sc.setCodeSystem("1.3.6.1.4.1.21998.2.1.10.14");
      sc.setValue("SEQ_SYNCH");
      responseAttentionLine.setKeyWordText(sc);
      body.getAttentionLine().add(responseAttentionLine);
    }
      // The value is set on either the found line or the new one, replacing any earlier pointer.
      ST value = new ST();
      value.setValue(continuationPointer);
      responseAttentionLine.setValue(value);
  }

  /**
   * Encodes the response, splits it into segment lines, and replaces each line that starts with
   * QPD by the first QPD line of the original query. It then joins the lines with carriage returns
   * and parses the result again, so the returned message is a new parsed object.
   */
  private Message getPDQResponseMessage(Message response, String pdqQueryMessage, PipeParser pipeparser) throws HL7Exception, IOException {
    String responseContent = pipeparser.encode(response);
    BufferedReader bufferedReader = new BufferedReader(new StringReader(responseContent));
    StringBuffer stringBuffer = new StringBuffer();
    String line;
    while((line=bufferedReader.readLine())!=null){
      if (line.startsWith("QPD")){
        stringBuffer.append(getSegment(pdqQueryMessage, "QPD"));
        stringBuffer.append("\r");
      }else{
        stringBuffer.append(line);
        stringBuffer.append("\r");
      }
    }
    return pipeparser.parse(stringBuffer.toString());
  }

  /**
   * Returns the first line that starts with segmentName, or null when none does; the match is on
   * the prefix only.
   */
  private String getSegment(String msg, String segmentName) throws IOException{
    BufferedReader bufferedReader = new BufferedReader(new StringReader(msg));
    String line;
    while((line=bufferedReader.readLine())!=null){
      if (line.startsWith(segmentName)) return line;
    }
    return null;
  }

  @Override
  protected
  HL7NetworkConnection getConnection() throws ApplicationException {
    // Queries go to the PDQ supplier connection found in the device configuration.
    return (new GetURLS(this.device_config, null)).getPdqSupplierConnection();
  }

  @Override
  protected
  String getAction() {
    return "HL7 BRIDGE PDQ QUERY";
  }

}
