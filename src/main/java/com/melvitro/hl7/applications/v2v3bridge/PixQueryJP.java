/*
 * Answers an HL7 v2 PIX query by rewriting it as a v2 PDQ query, mapping that to a V3
 * find-candidates request, sending it through a PDQ consumer and reshaping the mapped v2 reply
 * into a PIX-style response. execute drives the path: it optionally normalizes the QPD-4 domains,
 * then calls getPDQQueryMessage, the incoming mapper, the web-service call, the outgoing mapper
 * and finally getPIXResponseMessage, which puts the caller's own QPD segment back. Both mappers
 * are built once per instance and share the inherited mapper configuration. Failures do not
 * propagate; they become an error response built by MakePixRSP.
 */
package com.melvitro.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v3.clients.PdqV3Consumer;
import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.mapping.v2v3.pdq.FindCandidatesQueryMapper;
import com.spirit.hl7v3.mapping.v3v2.pdq.FindCandidatesQueryResponseMapper;
import com.spirit.hl7v3.util.CommandUtils;
import com.spirit.hl7v3.ws.common.PRPAIN201305UV02;
import com.spirit.hl7v3.ws.common.PRPAIN201306UV02;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.applications.pix.PIXQueryResult;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.GetQPD4DesiredDomains;
import com.melvitro.hl7.command.GetURLS;
import com.melvitro.hl7.command.MakePixRSP;
import com.melvitro.hl7.command.NormalizeDomain;
import com.melvitro.hl7.command.SetQPD4DesiredDomains;
import com.melvitro.hl7.command.base.WrongDomainException;
import com.melvitro.hl7.util.PatientID;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class PixQueryJP extends BridgeApplication {

	/**
	 * The incoming mapper turns the rewritten v2 PDQ query into a V3 request, and the outgoing
	 * mapper turns the V3 response back into a v2 message.
	 */
	private FindCandidatesQueryMapper incomingMapper = null;
	private FindCandidatesQueryResponseMapper outgoingMapper = null;

	// ////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a new instance of PixQueryJP
	 * 
	 * @param deviceConfiguration
	 *            a valid HL7Device object included in the configuration file
	 */
	public PixQueryJP(HL7Device deviceConfiguration) {
		super(deviceConfiguration);

		incomingMapper = new FindCandidatesQueryMapper();
		outgoingMapper = new FindCandidatesQueryResponseMapper();

		// Both mappers receive the same inherited mapperConfiguration object.
		incomingMapper.setMapperConfiguration(mapperConfiguration);
		outgoingMapper.setMapperConfiguration(mapperConfiguration);
	}// end PixQueryJP()

	// ////////////////////////////////////////////////////////////////////////////////////

	@Override
	public Message execute(Message in, HL7NetworkConnection conn, boolean normalizeIDs, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) throws ApplicationException {

		PipeParser pipeparser = new PipeParser();
		String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
		log_message.setSubject("QUERY from " + sending_facility);
		// Declared outside the try so the WrongDomainException handler can still read the index of
		// the desired domain that was being normalized.
		int i = 0;
		try {
			PdqV3Consumer consumer = new PdqV3Consumer();
			setConsumerConnection(consumer, this.device_config, conn, log_message);

			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixQueryJP.processMessage start");
			// ====================== Check domains related code: Start
			String incomingV2Message = pipeparser.encode(in);
			if (normalizeIDs) {
				// Each desired domain is normalized in place and written back into QPD-4 before
				// the PDQ rewrite re-encodes the message, so the rewritten query carries the
				// normalized domains.
				PatientID[] desiredDomains = new GetQPD4DesiredDomains(in, this.device_config, log_message).execute();
				for (i = 0; i < desiredDomains.length; i++) {
					desiredDomains[i] = new NormalizeDomain(desiredDomains[i], in, log_message, this.device_config).execute();
				}
				new SetQPD4DesiredDomains(in, desiredDomains, this.device_config, log_message).execute();
			}
			/*
			 * The PIX query is rewritten as a PDQ query, with the QPD-3 identifier turned into PDQ query parameters
			 */
			Message pdqQuery = getPDQQueryMessage(in, pipeparser);

			// Translates incoming V2 message into V3 message
			long startTime = System.currentTimeMillis();
			PRPAIN201305UV02 v3message = incomingMapper.map_v2v3(pdqQuery);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixQueryJP.processMessage: incoming V2 message converted in " + (System.currentTimeMillis() - startTime) + " ms");

			// invoke webservice
			startTime = System.currentTimeMillis();
			PRPAIN201306UV02 v3response = consumer.findCandidatesQuerySend(v3message);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PixQueryJP.processMessage: V3 Pix Manager call end in " + (System.currentTimeMillis() - startTime) + " ms");

			// wanted response is V2
			Message v2response = (Message) outgoingMapper.map_v3v2(v3response);
			// The original encoded query is passed in so the response's QPD segment can be
			// replaced with the caller's own QPD line.
			v2response = getPIXResponseMessage(v2response, incomingV2Message, pipeparser);

			return v2response;

		} // end try
		catch (WrongDomainException e) {
			log_message.addError(CommandUtils.currentTime() + ":[ERROR]PixQueryJP.processMessage", e);
			PIXQueryResult resp = new PIXQueryResult();
			log_message.addError("Error in Pix Query", e);
			// Error code 3 is sent with the failing domain's position, converted from the
			// zero-based loop index; for example, a failure on the first desired domain (i = 0)
			// reports 1.
			resp.setError(3);
			resp.setErrorMessage(e.getMessage());
			resp.setDomainsNotRecognized(new Integer[] { i + 1 });

			Message rsp = new MakePixRSP(in, resp, this.device_config, log_message).execute();
			return rsp;
		} // end catch
		catch (Throwable e) {
			log_message.addError(CommandUtils.currentTime() + ":[ERROR]PixQueryJP.processMessage", e);
			PIXQueryResult resp = new PIXQueryResult();
			log_message.addError("Error in Pix Query", e);
			resp.setError(0);
			resp.setErrorMessage(e.getMessage());

			Message rsp = new MakePixRSP(in, resp, this.device_config, log_message).execute();
			return rsp;

		} // end catch
	}

	/**
	 * Re-encodes the PIX query and keeps only its MSH, QPD and RCP lines, dropping every other
	 * segment. Each Q23 on the MSH line becomes Q22, for example QBP^Q23 becomes QBP^Q22. The QPD
	 * line is rewritten by getPDQQuery, and the joined text is parsed again into a new message.
	 */
	private Message getPDQQueryMessage(Message pixMessage, PipeParser pipeparser) throws HL7Exception, IOException {
		String incomingV2Message = pipeparser.encode(pixMessage);
		// The parsed QPD segment lets Terser read the QPD-3 components, while the raw QPD text
		// line supplies the remaining fields.
		Segment QPD = (Segment) pixMessage.get("QPD");
		BufferedReader bufferedReader = new BufferedReader(new StringReader(incomingV2Message));
		StringBuffer stringBuffer = new StringBuffer();
		String line = null;
		while ((line = bufferedReader.readLine()) != null) {
			if (line.startsWith("MSH")) {
				stringBuffer.append(line.replace("Q23", "Q22"));
				stringBuffer.append("\r");
			} else if (line.startsWith("QPD")) {
				stringBuffer.append(getPDQQuery(QPD, line, pixMessage.getFieldSeparatorValue().toString()));
				stringBuffer.append("\r");
			} else if (line.startsWith("RCP")) {
				stringBuffer.append(line);
				stringBuffer.append("\r");
			}
		}
		return pipeparser.parse(stringBuffer.toString());
	}

	/**
	 * Keeps only the MSH, QPD, PID, QAK and MSA lines of the mapped PDQ response. On the MSH line,
	 * RSP_K21 becomes RSP_K23 and any remaining K22 becomes K23, so RSP^K22^RSP_K21 turns into
	 * RSP^K23^RSP_K23. The QPD line is swapped for the first QPD line of the original query.
	 */
	private Message getPIXResponseMessage(Message pdqResponse, String pixQueryMessage, PipeParser pipeparser) throws HL7Exception, IOException {
		String incomingV2Message = pipeparser.encode(pdqResponse);
		BufferedReader bufferedReader = new BufferedReader(new StringReader(incomingV2Message));
		StringBuffer stringBuffer = new StringBuffer();
		String line = null;
		while ((line = bufferedReader.readLine()) != null) {
			if (line.startsWith("MSH")) {
				stringBuffer.append(line.replace("RSP_K21", "RSP_K23").replace("K22", "K23"));
				stringBuffer.append("\r");
			} else if (line.startsWith("QPD")) {
				stringBuffer.append(getSegment(pixQueryMessage, "QPD"));
				stringBuffer.append("\r");
			} else if (line.startsWith("PID") || line.startsWith("QAK") || line.startsWith("MSA")) {
				stringBuffer.append(line);
				stringBuffer.append("\r");
			}
		}
		return pipeparser.parse(stringBuffer.toString());
	}

	/**
	 * Returns the first line that starts with the given name, matched as a prefix only, or null
	 * when no line matches.
	 */
	private String getSegment(String msg, String segmentName) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(new StringReader(msg));
		String line = null;
		while ((line = bufferedReader.readLine()) != null) {
			if (line.startsWith(segmentName)) {
				return line;
			}
		}
		return null;
	}

	/**
	 * This method converts QPD 3 PIX format to PDQ format
	 */
	private String getPDQQuery(Segment QPD, String QPDContent, String seperator) throws HL7Exception {
		// The line is split on the field separator; index 0 holds the segment name, index 1 is
		// overwritten with the PDQ query name and index 3 with the PDQ search parameters.
		List<String> fields = new ArrayList<String>();
		StringTokenizer tokens = new StringTokenizer(QPDContent, seperator);
		while (tokens.hasMoreTokens()) {
			fields.add(tokens.nextToken());
		}
		fields.set(1, "IHE PDQ Query");

		// Reads QPD-3 in its first repetition: component 1 is the ID, and component 4,
		// subcomponents 1 and 2, give the assigning authority. For example, 123^^^HOSP&1.2.3&ISO
		// yields @PID.3.1^123~@PID.3.4.1^HOSP~@PID.3.4.2^1.2.3.
		String patientId = Terser.get(QPD, 3, 0, 1, 1);
		String assigningAuthName = Terser.get(QPD, 3, 0, 4, 1);
		String domainRootOID = Terser.get(QPD, 3, 0, 4, 2);
		StringBuffer QPD3 = new StringBuffer();
		QPD3.append("@PID.3.1^" + patientId);
		// Authority parts that are null are left out, so the parameter list holds only the
		// components that are present.
		if (assigningAuthName != null) {
			QPD3.append("~@PID.3.4.1^" + assigningAuthName);
		}
		if (domainRootOID != null) {
			QPD3.append("~@PID.3.4.2^" + domainRootOID);
		}
		fields.set(3, QPD3.toString());
		StringBuffer ret = new StringBuffer();
		// The fields are re-joined with the same separator, so every field other than 1 and 3
		// keeps its original text.
		ret.append(fields.get(0));
		for (int i = 1; i < fields.size(); i++) {
			ret.append(seperator + fields.get(i));
		}
		return ret.toString();
	}

	/**
	 * The query is sent as PDQ, so the target is the PDQ supplier connection, not a PIX manager.
	 */
	@Override
	protected HL7NetworkConnection getConnection() throws ApplicationException {
		return new GetURLS(this.device_config, null).getPdqSupplierConnection();
	}

	@Override
	protected String getAction() {
		return "HL7 BRIDGE PIX QUERY";
	}
}
