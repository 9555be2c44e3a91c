/*
 * Wraps one audit message as an HL7 command. execute() first renders the message's ATNA XML to
 * text, then sends the message to the device named in the configuration, and records the result in
 * the log message. Errors from rendering or sending are caught and logged as a warning rather than
 * thrown, and execute() returns null.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.AuditMessage2;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Sends an Audit Trail
 * 
 */
public class SendAuditTrail implements HL7CommandInterface {

	private AuditMessage2 _message;
	private HL7Device _deviceConfig = null;
	private ArchiveLogMessage _logMessage = null;

	/**
	 * 
	 * @param message
	 *            the audit message to send
	 * @param deviceConfig
	 *            the device configuration
	 * @param logMessage
	 *            the log message
	 */
	public SendAuditTrail(AuditMessage2 message, HL7Device deviceConfig, ArchiveLogMessage logMessage) {

		_message = message;
		_deviceConfig = deviceConfig;
		_logMessage = logMessage;
	}

	/**
	 * Sends an Audit Trail
	 * 
	 * @return null.
	 * @throws ApplicationException
	 */
	@Override
	public Object execute() throws ApplicationException {
		// This text is what the warning shows if getting or serializing the XML fails before the
		// real text is assigned.
		String not_validated_message = "Message not available.";
		try {
			// Serializing before send means a send failure can still include the full XML in the
			// warning.
			not_validated_message = serialize(_message.getATNAXML(false));
			_message.send(_deviceConfig.getHL7DeviceName());
			_logMessage.addInfo("Sent Audit Trail");
		} catch (Throwable e) {
			StringBuffer stackTrace = new StringBuffer();
			for (int i = 0; i < e.getStackTrace().length; i++) {
				stackTrace.append(e.getStackTrace()[i] + System.getProperty("line.separator"));
			}
			// The warning holds the exception's message, the XML or the fallback text, and the
			// exception itself.
			_logMessage.addWarn("could not send AuditTrail! \nException:" + e.getMessage() + "\nMessage:\n" + not_validated_message, e);
		}
		return null;
	}

	/**
	 * Uses an identity transformer to write the DOM as indented text, two spaces per level through
	 * the Apache indent-amount property.
	 */
	public String serialize(Document doc) throws Exception {
		StringWriter writer = new StringWriter();
		TransformerFactory tfactory = TransformerFactory.newInstance();
		try {
			Transformer serializer;

			serializer = tfactory.newTransformer();
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

			serializer.transform(new DOMSource(doc), new StreamResult(writer));

		} catch (TransformerException e) {
			e.printStackTrace();
			// Rethrown unchecked after printing, so the Throwable catch in execute() logs it.
			throw new RuntimeException(e);
		}

		return writer.toString();
	}
}
