package com.elvovia.ad.internal.bgtask;

import com.elvovia.ad.internal.beacon.BeaconNotice;

/** Sends one {@link BeaconNotice} with the session's context and config. */
public final class BeaconNoticeTask {

	public final BeaconNotice notice;
	public final Object context;
	public final Object config;

	public BeaconNoticeTask(BeaconNotice notice, Object context, Object config) {
		this.notice = notice;
		this.context = context;
		this.config = config;
	}

}
