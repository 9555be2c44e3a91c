package com.melvitro.log.base;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A log record of an action: a short message, the subject (e.g. the device or the peer) and a long message with
 * the details (an HL7 message, the lines of a transaction).
 */
public class LogEvent extends LogRecord {

	private Action action;
	private String subject;
	private String longMessage;
	private String transaction;

	public LogEvent(Level level, Action action, String message, String sourceClass, String sourceMethod) {
		this(level, action, message, null, sourceClass, sourceMethod);
	}

	public LogEvent(Level level, Action action, String message, String subject, String sourceClass,
			String sourceMethod) {
		super(level, message);
		this.action = action;
		this.subject = subject;
		setSourceClassName(sourceClass);
		setSourceMethodName(sourceMethod);
	}

	public LogEvent(Level level, Action action, String message, String subject, String sourceClass,
			String longMessage, String sourceMethod, String threadId, String transaction) {
		this(level, action, message, subject, sourceClass, sourceMethod);
		this.longMessage = longMessage;
		this.transaction = transaction;
		setLongThreadID(Long.parseLong(threadId));
	}

	public Action getAction() {
		return action;
	}

	public String getSubject() {
		return subject;
	}

	public String getLongMessage() {
		return longMessage;
	}

	public void setLongMessage(String longMessage) {
		this.longMessage = longMessage;
	}

	public String getTransaction() {
		return transaction;
	}
}
