package com.melvitro.archive.log;

import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.log.base.Action;
import com.melvitro.log.base.LogEvent;
import com.melvitro.log.util.AuditLogger;
import com.spirit.translog.log.STL;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;

/**
 * Gathers the lines of one transaction (an HL7 message handled, a query sent) and writes them as one record
 * through the device's AuditLogger. Lines below the logger's level are dropped when added.
 */
public class ArchiveLogMessage implements DtoOutputListner {

	private Action action;
	private String subject;
	private AuditLogger logger;
	private Level level;
	private StringBuilder lines = new StringBuilder();
	private TransactionTimer timers;
	private TransactionTimer current;
	private STL stl;

	public ArchiveLogMessage(Action action, String subject, AuditLogger logger) {
		this.action = action;
		this.subject = subject;
		this.logger = logger;
		current = timers = new TransactionTimer(String.valueOf(action));
	}

	/** Whether HL7 contents go to the spirit transaction log (system property pix.log.stl, default false). */
	public static boolean useSTL() {
		return Boolean.getBoolean("pix.log.stl");
	}

	/** Whether HL7 contents go to this log (system property pix.log.archive, default true). */
	public static boolean useAL() {
		return !"false".equals(System.getProperty("pix.log.archive"));
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public boolean shouldLog(Level level) {
		return logger.isLoggable(level);
	}

	public boolean shouldLogFine() {
		return shouldLog(Level.FINE);
	}

	public boolean shouldLogFinest() {
		return shouldLog(Level.FINEST);
	}

	public void addFinest(String line) {
		add(Level.FINEST, line, null);
	}

	public void addFine(String line) {
		add(Level.FINE, line, null);
	}

	public void addInfo(String line) {
		add(Level.INFO, line, null);
	}

	public void addWarn(String line) {
		add(Level.WARNING, line, null);
	}

	public void addWarn(String line, Throwable t) {
		add(Level.WARNING, line, t);
	}

	public void addError(String line) {
		add(Level.SEVERE, line, null);
	}

	public void addError(String line, Throwable t) {
		add(Level.SEVERE, line, t);
	}

	public void finest(String msg) {
		addFinest(msg);
	}

	public void fine(String msg) {
		addFine(msg);
	}

	public void info(String msg) {
		addInfo(msg);
	}

	public void error(String msg) {
		addError(msg);
	}

	public void error(String msg, Throwable t) {
		addError(msg, t);
	}

	private synchronized void add(Level l, String line, Throwable t) {
		if (!shouldLog(l))
			return;
		if (level == null || l.intValue() > level.intValue())
			level = l;
		if (lines.length() > 0)
			lines.append('\n');
		lines.append(l).append(": ").append(line);
		if (t != null) {
			StringWriter w = new StringWriter();
			t.printStackTrace(new PrintWriter(w));
			lines.append('\n').append(w.toString().trim());
		}
	}

	/** The spirit transaction log of this transaction (see useSTL()). */
	public synchronized STL stl() {
		if (stl == null)
			stl = new STL(String.valueOf(action));
		return stl;
	}

	/** Times a step of this transaction (under the current step); see TransactionTimerSwap. */
	public TransactionTimer addOrCreateTransactionTimer(String name) {
		return current.addOrCreateChild(name);
	}

	/** Makes the given step current and returns the former one. */
	public synchronized TransactionTimer swapTransactionTimer(TransactionTimer timer) {
		TransactionTimer previous = current;
		current = timer;
		return previous;
	}

	/**
	 * Writes the lines gathered so far (and the step times) as one record at the level of its highest line, then
	 * starts over, so that the message can be used for the next transaction.
	 */
	public synchronized void log() {
		if (level != null) {
			LogEvent event = new LogEvent(level, action, subject == null ? "" : subject, null, null);
			if (timers.hasChildren())
				lines.append("\nTimes:\n").append(timers);
			event.setLongMessage(lines.toString());
			logger.log(event);
		}
		level = null;
		lines.setLength(0);
		current = timers = new TransactionTimer(String.valueOf(action));
	}
}
