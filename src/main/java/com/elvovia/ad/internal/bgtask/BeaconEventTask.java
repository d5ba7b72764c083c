package com.elvovia.ad.internal.bgtask;

import com.elvovia.ad.internal.beacon.BeaconEvent;

/** Sends one {@link BeaconEvent} with the session's context and config. */
public final class BeaconEventTask {

	public final BeaconEvent event;
	public final Object context;
	public final Object config;

	public BeaconEventTask(BeaconEvent event, Object context, Object config) {
		this.event = event;
		this.context = context;
		this.config = config;
	}

}
