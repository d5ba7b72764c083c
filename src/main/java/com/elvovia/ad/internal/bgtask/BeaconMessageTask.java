package com.elvovia.ad.internal.bgtask;

import com.elvovia.ad.internal.beacon.BeaconMessage;

/** Sends one {@link BeaconMessage} with the session's context and config. */
public final class BeaconMessageTask {

	public final BeaconMessage message;
	public final Object context;
	public final Object config;

	public BeaconMessageTask(BeaconMessage message, Object context, Object config) {
		this.message = message;
		this.context = context;
		this.config = config;
	}

}
