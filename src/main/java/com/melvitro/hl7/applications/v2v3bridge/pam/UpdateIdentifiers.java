package com.melvitro.hl7.applications.v2v3bridge.pam;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.Parser;
import ca.uhn.hl7v2.parser.PipeParser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.util.CommandUtils;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.applications.v2v3bridge.BridgeApplication;
import com.melvitro.hl7.applications.v2v3bridge.Util;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.MakeACKError;
import com.melvitro.hl7.command.base.WrongDomainException;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

/**
 * Class performing an update on Patient Identifiers.
 * This is a complex operation where the system sends an ADT A01 and
 * an ADT A40 to the PIX Manager. The first message is an ADT A01 built
 * from the MSH, EVN and PID segments. The second is a merge built from
 * the MSH, EVN, PID and MRG segments.
 */
public class UpdateIdentifiers extends BridgeApplication {
	
	/**
	 * Instantiates a new UpdateIdentifiers.
	 * 
	 * @param deviceConfiguration the HL7 Device information
	 * 
	 * @throws ApplicationException base class for all HAPI exceptions 
	 */
	public UpdateIdentifiers(HL7Device deviceConfiguration) throws ApplicationException {
		super(deviceConfiguration);
	}

	/**
	 * Execute the identifier update.
	 * 
	 *  @param in the v2 message
	 *  @param conn the HL7 network connection information
	 *  @param normalizeIDs boolean indicating that we need to transform domains
	 *  @param updatableFields fields to be updated
	 *  @param log_message logging message
	 */
	@Override
	public Message execute(
	   Message in, 
	   HL7NetworkConnection conn, 
	   boolean normalizeIDs, 
       List<Pair<String, String>> updatableFields, 
	   ArchiveLogMessage log_message) 
	   throws ApplicationException
	{
		String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
		
		log_message.setSubject("FEED from "+sending_facility);

		Message ack = null;
        try {
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]UpdateIdentifiers.processMessage start");
			long startTime = System.currentTimeMillis();
			Message adtMessage = createADT_A01Message(in);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]UpdateIdentifiers.processMessage: incoming V2 message converted in " +
					(System.currentTimeMillis()-startTime) + " ms");
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]UpdateIdentifiers.processMessage: Patient Insert created:\n" + adtMessage);
			startTime = System.currentTimeMillis();
			Message v2response = Util.sendAndReceiveV2Message(adtMessage, "localhost", 2900);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]UpdateIdentifiers.processMessage: PIX Manager call ends in " +
					(System.currentTimeMillis()-startTime) + " ms");
			startTime = System.currentTimeMillis();
			Message mrgMessage = createADT_A40Message(in);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]UpdateIdentifiers.processMessage: incoming V2 message converted in " +
					(System.currentTimeMillis()-startTime) + " ms");
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]UpdateIdentifiers.processMessage: Patient Merge created:\n" + mrgMessage);
			startTime = System.currentTimeMillis();
			v2response = Util.sendAndReceiveV2Message(mrgMessage, "localhost", 2900);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]UpdateIdentifiers.processMessage: PIX Manager call ends in " +
					(System.currentTimeMillis()-startTime) + " ms");
			return v2response;
		}
		catch (Throwable e1) {
			log_message.addError(CommandUtils.currentTime() + ":[ERROR]UpdateIdentifiers.processMessage", e1);

			if (e1 instanceof WrongDomainException)
				ack = new MakeACKError(in, device_config, e1, "PID", "3", "4", log_message).execute();
			else 
				ack = new MakeACKError(in, device_config, e1, "UNK", "0", "0", log_message).execute();
			return ack;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.melvitro.hl7.applications.v2v3bridge.BridgeApplication#getAction()
	 */
	@Override
	protected String getAction() {
		return "HL7 BRIDGE ENCOUNTER";
	}

	/**
	 * Creates an ADT matching the incoming message and having the type A01.
	 * 
	 * @param inMsg the v2 message
	 * 
	 * @throws Exception the exception
	 * 
	 */
	private static Message createADT_A01Message(Message inMsg) throws Exception {
		Parser parser = new PipeParser();
		// encode the message as pipe-delimited text
		String msgContent = parser.encode(inMsg);
		// create the ADT A01 message
		StringBuffer sb = new StringBuffer();
		BufferedReader br = new BufferedReader(new StringReader(msgContent));
		String strLine;
		// Read the message segment by segment
		while ((strLine = br.readLine()) != null) {
			String seg = null;
			if (strLine.startsWith("MSH")) {
				seg = strLine.replace("A47", "A01");
				seg = seg.replace("A30", "A01");
			}
			// for EVN segments, just set the event type to A01
			if (strLine.startsWith("EVN")) {
				seg = strLine.replace("A47", "A01");
			}
			// for PID, take it as it is
			if (strLine.startsWith("PID")) {
				seg = strLine;

			}
			if (seg != null) {
				sb.append(seg);
				sb.append("\r");
			}
		}
		br.close();
		// parse and return the message
		return parser.parse(sb.toString());
	}

	/**
	 * Creates an ADT matching the incoming message and having the type A40.
	 * This ADT is useful for sending to PIX to perform a merge.
	 * 
	 * @param inMsg the v2 message
	 * 
	 * @throws Exception the exception
	 * 
	 */
	private static Message createADT_A40Message(Message inMsg) throws Exception {
		Parser parser = new PipeParser();
		// encode the message as pipe-delimited text
		String msgContent = parser.encode(inMsg);
		// create the ADT A40 message
		StringBuffer sb = new StringBuffer();
		BufferedReader br = new BufferedReader(new StringReader(msgContent));
		String strLine;
		// Read the message segment by segment
		while ((strLine = br.readLine()) != null) {
			String seg = null;
			if (strLine.startsWith("MSH")) {
				seg = strLine.replace("A47", "A40");
				seg = seg.replace("A30", "A39");
			}
			if (strLine.startsWith("EVN")) {
				seg = strLine.replace("A47", "A40");
			}
			if (strLine.startsWith("PID")) {
				seg = strLine;

			}
			if (strLine.startsWith("MRG")) {
				seg = strLine;

			}
			if (seg != null) {
				sb.append(seg);
				sb.append("\r");
			}
		}
		br.close();
		// parse and return the message
		return parser.parse(sb.toString());
	}


	/**
	 * @see BridgeApplication
	 */
	@Override
	protected HL7NetworkConnection getConnection() throws ApplicationException {
		return null;
	}

}
