package com.elvovia.ad.internal;

import com.elvovia.ad.internal.bgtask.TaskQueue;
import com.elvovia.ad.internal.hub.global.SessionListener;
import com.elvovia.ad.internal.tracking_data.TrackingData;

import java.util.logging.Level;

public final class AdSession implements SessionListener {

	/** Guards {@link #trackingData}. */
	public final Object lock = new Object();
	/** Null until the session has tracking data. */
	public TrackingData trackingData;
	public final TaskQueue taskQueue;
	public final Object context;
	public final Object config;
	/** Log entries below this level are not sent to the session. */
	public final Level logLevel;

	public AdSession(TaskQueue taskQueue, Object context, Object config, Level logLevel) {
		this.taskQueue = taskQueue;
		this.context = context;
		this.config = config;
		this.logLevel = logLevel;
	}

}
