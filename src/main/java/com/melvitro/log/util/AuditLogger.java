/*
 * Builds the java.util.logging logger of one device, writing to the console and to an appended
 * UTF-8 file through EventFormatter. LogFactory creates and caches one logger per device name.
 */
package com.melvitro.log.util;

import com.melvitro.log.base.LogEvent;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The log of one device: writes its records to the console and to &lt;pix.log.dir&gt;/&lt;device&gt;.log
 * (default folder: log under the working directory). Its level is the device's HL7LogLevel.
 */
public class AuditLogger extends Logger {

	AuditLogger(String deviceName) {
		super("pix.log." + deviceName, null);
		// Parent handlers are off so a record is not printed a second time by the root console
		// handler. Both handlers accept every level, so only the logger's own level filters.
		setUseParentHandlers(false);
		setLevel(Level.INFO);
		Formatter formatter = new EventFormatter();
		Handler console = new ConsoleHandler();
		console.setLevel(Level.ALL);
		console.setFormatter(formatter);
		addHandler(console);
		File dir = new File(System.getProperty("pix.log.dir", "log"));
		try {
			dir.mkdirs();
			// The file is opened for appending; if it cannot be opened, the logger keeps only the
			// console handler and the constructor still succeeds.
			Handler file = new FileHandler(new File(dir, deviceName + ".log").getPath(), true);
			file.setLevel(Level.ALL);
			file.setFormatter(formatter);
			file.setEncoding("UTF-8");
			addHandler(file);
		} catch (IOException e) {
			System.err.println("AuditLogger: no log file in " + dir.getAbsolutePath() + " for " + deviceName + ": " + e);
		}
	}

	/** One record: time, level, [action] subject: message, then the long message and the exception indented. */
	static class EventFormatter extends Formatter {

		public String format(LogRecord r) {
			StringBuilder b = new StringBuilder();
			b.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(r.getMillis())));
			// For example, a LogEvent with action HL7 FEED and subject peer gives "... INFO [12]
			// [HL7 FEED] peer: text". The transaction and the subject appear only when set.
			b.append(' ').append(r.getLevel()).append(" [").append(r.getLongThreadID()).append("] ");
			String longMessage = null;
			if (r instanceof LogEvent) {
				LogEvent e = (LogEvent) r;
				b.append('[').append(e.getAction()).append("] ");
				if (e.getTransaction() != null)
					b.append("(").append(e.getTransaction()).append(") ");
				if (e.getSubject() != null)
					b.append(e.getSubject()).append(": ");
				longMessage = e.getLongMessage();
			}
			b.append(formatMessage(r)).append('\n');
			if (longMessage != null)
				b.append('\t').append(longMessage.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\n\t")).append('\n');
			if (r.getThrown() != null) {
				StringWriter w = new StringWriter();
				r.getThrown().printStackTrace(new PrintWriter(w));
				b.append(w);
			}
			return b.toString();
		}
	}
}
