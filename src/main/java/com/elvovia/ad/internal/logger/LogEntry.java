/*
 * Immutable log entry that carries only its java.util.logging level.
 */
package com.elvovia.ad.internal.logger;

import java.util.logging.Level;

public final class LogEntry {

	public final Level level;

	public LogEntry(Level level) {
		this.level = level;
	}

}
