/*
 * Immutable holder of one disabled flag, fixed at construction and read through isDisabled.
 */
package com.elvovia.ad.internal.tracking_data;

public final class TrackingData {

	private final boolean disabled;

	public TrackingData(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isDisabled() {
		return disabled;
	}

}
