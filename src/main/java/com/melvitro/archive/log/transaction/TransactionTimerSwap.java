package com.melvitro.archive.log.transaction;

import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * Times a step of a log message and makes it the current step, so that the timers added meanwhile are its sub steps;
 * stopAndReset() stops it and makes the former step current again.
 */
public class TransactionTimerSwap {

	private ArchiveLogMessage log;
	private TransactionTimer timer;
	private TransactionTimer previous;

	public TransactionTimerSwap(String name, ArchiveLogMessage log) {
		this.log = log;
		timer = log.addOrCreateTransactionTimer(name);
		previous = log.swapTransactionTimer(timer);
	}

	public void stopAndReset() {
		timer.stopTimer();
		log.swapTransactionTimer(previous);
	}
}
