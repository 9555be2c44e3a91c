package com.melvitro.hl7.applications.v2v3bridge.pam;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.spirit.hl7v3.mapping.MappingException;
import com.spirit.hl7v3.mapping.Pair;
import com.spirit.hl7v3.util.CommandUtils;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.applications.v2v3bridge.BridgeApplication;
import com.melvitro.hl7.applications.v2v3bridge.Util;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.MakeACKError;
import com.melvitro.hl7.command.base.WrongDomainException;

import java.util.List;

/**
 * Class PatientLink.<br/>
 * <br/>
 * This HL7 Application converts an incoming patient link message into an ADT A31 message
 * then sends the converted message to the PIX consumer.
 * 
 */
public class PatientLink extends BridgeApplication
{

	/**
	 * Instantiates a new patient link.
	 * 
	 * @param deviceConfiguration
	 *            the device configuration object
	 * @throws ApplicationException
	 *             the application exception
	 */
	public PatientLink(final HL7Device deviceConfiguration)
			throws ApplicationException
	{
		super(deviceConfiguration);
	}

	/*
	 * Always returns null
	 */
	@Override
	protected HL7NetworkConnection getConnection() throws ApplicationException
	{
		return null;
	}

	/**
	 * Process the received Patient Link message by converting it to
	 * Patient Update Notification message and sending it to the PIX consumer.
	 * 
	 * @param in
	 *            the incoming HL7 v2 message
	 * @param incomingConnection
	 *            the incoming connection object
	 * @param normalizeIDs normalize patient IDs - we never do it in PatientLink
	 * @param updatable_parties_v3 UNUSED
	 * @return the result of processing the incoming message
	 * @throws ApplicationException
	 *             if any unwanted error occurs
	 * @see com.melvitro.hl7.applications.v2v3bridge.BridgeApplication#execute()
	 */
	@Override
	public Message execute(final Message in,
			final HL7NetworkConnection incomingConnection,
			final boolean normalizeIDs,
			final List<Pair<String, String>> updatable_parties_v3, final ArchiveLogMessage log_message) throws ApplicationException
	{
		Message punMessage;
		Message v2response = null;
		long startTime;

		String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
		log_message.setSubject("FEED from " + sending_facility);
		
		try
		{
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientLink.processMessage start");
			startTime = System.currentTimeMillis();
			punMessage = createADT_A31Message(in, -1);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientLink.processMessage: incoming V2 message converted in "
					+ (System.currentTimeMillis() - startTime) + " ms");
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientLink.processMessage: Patient Update notification Message created:\n"
					+ punMessage);

			startTime = System.currentTimeMillis();
			v2response = Util.sendAndReceiveV2Message(punMessage, "localhost", 2902);
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]PatientLink.processMessage: PIX Consumer call ends in " + (System.currentTimeMillis() - startTime) + " ms");
		} catch (final Throwable e1)
		{
			log_message.addError(CommandUtils.currentTime() + ":[ERROR]PatientLink.processMessage", e1);
			Message ack;
			if (e1 instanceof WrongDomainException)
			{
				ack = new MakeACKError(in, device_config, e1, "PID", "3", "4", log_message).execute();
			} else
			{
				ack = new MakeACKError(in, device_config, e1, "UNK", "0", "0", log_message).execute();
			}
			return ack;
		}
		return v2response;
	}

	/**
	 * Creates an ADT A31 message (ADT_A05 structure, version 2.5) from the
	 * MSH, EVN and PID segments of the link message.
	 * 
	 * @param linkMsg
	 *            the received patient link message
	 * @param pidIndex
	 *            0 to copy the IDs of PID, 1 for PID2, -1 for both
	 *
	 * @return the message
	 * @throws Exception
	 *             if the message can't be created or filled
	 */
	public static Message createADT_A31Message(Message linkMsg, int pidIndex) throws Exception
	{

		// 1) Create a destination DTO from the class name
		String version = "2.5";
		String rspClassName = DefaultModelClassFactory.getVersionPackageName(version) + "message.ADT_A05";
		Message msg = null;
		try
		{

			// 2) Instantiate the DTO
			Class<?> rspClass = Class.forName(rspClassName);
			msg = (Message) rspClass.newInstance();
		} catch (Exception e)
		{
			MappingException eb = new MappingException("Can't instantiate MSG of class " + rspClassName + ": " + e.getClass().getName(), e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}

		// 3) Copy native fields from source DTO to DTO
		Segment inMSH = (Segment) linkMsg.get("MSH");
		Segment inEVN = (Segment) linkMsg.get("EVN");
		Segment inPID1 = null;
		Segment inPID2 = null;

		if (pidIndex == 0 || pidIndex == -1)
		{
			inPID1 = (Segment) linkMsg.get("PID");
		}
		if (pidIndex == 1 || pidIndex == -1)
		{
			inPID2 = (Segment) linkMsg.get("PID2");
		}
		Segment msh = (Segment) msg.get("MSH");
		Segment pid = (Segment) msg.get("PID");
		Segment evn = (Segment) msg.get("EVN");

		// write into msh
		Terser.set(msh, 1, 0, 1, 1, "|");
		Terser.set(msh, 2, 0, 1, 1, "^~\\&");

		Terser.set(msh, 3, 0, 1, 1, Terser.get(inMSH, 3, 0, 1, 1));
		Terser.set(msh, 3, 0, 2, 1, Terser.get(inMSH, 3, 0, 2, 1));
		Terser.set(msh, 3, 0, 3, 1, Terser.get(inMSH, 3, 0, 3, 1));

		Terser.set(msh, 4, 0, 1, 1, Terser.get(inMSH, 4, 0, 1, 1));
		Terser.set(msh, 4, 0, 2, 1, Terser.get(inMSH, 4, 0, 2, 1));
		Terser.set(msh, 4, 0, 3, 1, Terser.get(inMSH, 4, 0, 3, 1));

		Terser.set(msh, 5, 0, 1, 1, Terser.get(inMSH, 5, 0, 1, 1));
		Terser.set(msh, 5, 0, 2, 1, Terser.get(inMSH, 5, 0, 2, 1));
		Terser.set(msh, 5, 0, 3, 1, Terser.get(inMSH, 5, 0, 3, 1));

		Terser.set(msh, 6, 0, 1, 1, Terser.get(inMSH, 6, 0, 1, 1));
		Terser.set(msh, 6, 0, 2, 1, Terser.get(inMSH, 6, 0, 2, 1));
		Terser.set(msh, 6, 0, 3, 1, Terser.get(inMSH, 6, 0, 3, 1));

		Terser.set(msh, 7, 0, 1, 1, Terser.get(inMSH, 7, 0, 1, 1));

		Terser.set(msh, 8, 0, 1, 1, Terser.get(inMSH, 8, 0, 1, 1));

		Terser.set(msh, 9, 0, 1, 1, "ADT");
		Terser.set(msh, 9, 0, 2, 1, "A31");
		Terser.set(msh, 9, 0, 3, 1, "ADT_A05");

		Terser.set(msh, 10, 0, 1, 1, Terser.get(inMSH, 10, 0, 1, 1));

		Terser.set(msh, 11, 0, 1, 1, Terser.get(inMSH, 11, 0, 1, 1));
		Terser.set(msh, 11, 0, 2, 1, Terser.get(inMSH, 11, 0, 2, 1));

		Terser.set(msh, 12, 0, 1, 1, Terser.get(inMSH, 12, 0, 1, 1));

		Terser.set(msh, 13, 0, 1, 1, Terser.get(inMSH, 13, 0, 1, 1));

		Terser.set(msh, 15, 0, 1, 1, Terser.get(inMSH, 15, 0, 1, 1));

		Terser.set(msh, 18, 0, 1, 1, Terser.get(inMSH, 18, 0, 1, 1));

		Terser.set(msh, 19, 0, 1, 1, Terser.get(inMSH, 19, 0, 1, 1));

		// write into evn
		Terser.set(evn, 1, 0, 1, 1, "A31");

		Terser.set(evn, 2, 0, 1, 1, Terser.get(inEVN, 2, 0, 1, 1));

		Terser.set(evn, 4, 0, 1, 1, Terser.get(inEVN, 4, 0, 1, 1));

		Terser.set(evn, 5, 0, 1, 1, Terser.get(inEVN, 5, 0, 1, 1));
		Terser.set(evn, 5, 0, 2, 1, Terser.get(inEVN, 5, 0, 2, 1));
		Terser.set(evn, 5, 0, 3, 1, Terser.get(inEVN, 5, 0, 3, 1));
		Terser.set(evn, 5, 0, 4, 1, Terser.get(inEVN, 5, 0, 4, 1));
		Terser.set(evn, 5, 0, 5, 1, Terser.get(inEVN, 5, 0, 5, 1));
		Terser.set(evn, 5, 0, 6, 1, Terser.get(inEVN, 5, 0, 6, 1));
		Terser.set(evn, 5, 0, 7, 1, Terser.get(inEVN, 5, 0, 7, 1));
		Terser.set(evn, 5, 0, 8, 1, Terser.get(inEVN, 5, 0, 8, 1));
		Terser.set(evn, 5, 0, 9, 1, Terser.get(inEVN, 5, 0, 9, 1));
		Terser.set(evn, 5, 0, 9, 2, Terser.get(inEVN, 5, 0, 9, 2));
		Terser.set(evn, 5, 0, 10, 1, Terser.get(inEVN, 5, 0, 10, 1));

		// write into pid
		int pid1IdsNumber = 0;
		if (inPID1 != null)
		{
			pid1IdsNumber = inPID1.getField(3).length;
			for (int i = 0; i < pid1IdsNumber; i++)
			{
				Terser.set(pid, 3, i, 1, 1, Terser.get(inPID1, 3, i, 1, 1));
				Terser.set(pid, 3, i, 4, 1, Terser.get(inPID1, 3, i, 4, 1));
				Terser.set(pid, 3, i, 4, 2, Terser.get(inPID1, 3, i, 4, 2));
				Terser.set(pid, 3, i, 4, 3, Terser.get(inPID1, 3, i, 4, 3));
			}
		}

		if (inPID2 != null)
		{
			int pid2IdsNumber = inPID2.getField(3).length;
			for (int i = 0; i < pid2IdsNumber; i++)
			{
				Terser.set(pid, 3, pid1IdsNumber + i, 1, 1, Terser.get(inPID2, 3, i, 1, 1));
				Terser.set(pid, 3, pid1IdsNumber + i, 4, 1, Terser.get(inPID2, 3, i, 4, 1));
				Terser.set(pid, 3, pid1IdsNumber + i, 4, 2, Terser.get(inPID2, 3, i, 4, 2));
				Terser.set(pid, 3, pid1IdsNumber + i, 4, 3, Terser.get(inPID2, 3, i, 4, 3));
			}
		}

		return msg;
	}

	/*
	 * Always returns "HL7 BRIDGE ENCOUNTER"
	 */
	@Override
	protected String getAction()
	{
		return "HL7 BRIDGE ENCOUNTER";
	}

}
