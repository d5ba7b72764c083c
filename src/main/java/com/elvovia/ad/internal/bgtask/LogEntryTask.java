package com.elvovia.ad.internal.bgtask;

import com.elvovia.ad.internal.logger.LogEntry;

/** Sends one {@link LogEntry} with the session's context and config. */
public final class LogEntryTask {

	public final LogEntry entry;
	public final Object context;
	public final Object config;

	public LogEntryTask(LogEntry entry, Object context, Object config) {
		this.entry = entry;
		this.context = context;
		this.config = config;
	}

}
