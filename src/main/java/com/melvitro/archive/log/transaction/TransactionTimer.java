package com.melvitro.archive.log.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Times a step of a transaction; a step may have sub steps. A step that is entered again adds to its time.
 */
public class TransactionTimer {

	private String name;
	private long start;
	private long total;
	private int count;
	private boolean running;
	private List<TransactionTimer> children = new ArrayList<TransactionTimer>();

	public TransactionTimer(String name) {
		this.name = name;
		startTimer();
	}

	private void startTimer() {
		start = System.currentTimeMillis();
		running = true;
		count++;
	}

	public void stopTimer() {
		if (running)
			total += System.currentTimeMillis() - start;
		running = false;
	}

	/** A new sub step, started. */
	public synchronized TransactionTimer addChild(String name) {
		TransactionTimer t = new TransactionTimer(name);
		children.add(t);
		return t;
	}

	/** The sub step of that name, started again, or a new one. */
	public synchronized TransactionTimer addOrCreateChild(String name) {
		for (TransactionTimer t : children)
			if (t.name.equals(name)) {
				t.stopTimer();
				t.startTimer();
				return t;
			}
		return addChild(name);
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** The sub steps, one line each: name, milliseconds, times entered. */
	public String toString() {
		StringBuilder b = new StringBuilder();
		append(b, "");
		return b.toString();
	}

	private synchronized void append(StringBuilder b, String indent) {
		for (TransactionTimer t : children) {
			b.append(indent).append(t.name).append(": ").append(t.total).append(" ms");
			if (t.count > 1)
				b.append(" (").append(t.count).append("x)");
			if (t.running)
				b.append(" (not stopped)");
			b.append('\n');
			t.append(b, indent + "  ");
		}
	}
}
