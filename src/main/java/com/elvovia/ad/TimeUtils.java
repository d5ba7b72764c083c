package com.elvovia.ad;

import java.util.logging.Level;

public final class TimeUtils {

	/** The numeric value of a log level; a higher value is more severe. */
	public static int toValue(Level level) {
		return level.intValue();
	}

}
