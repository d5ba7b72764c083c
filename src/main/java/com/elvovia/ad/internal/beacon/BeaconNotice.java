/*
 * Empty marker type that BeaconNoticeTask carries; it has no fields or methods.
 */
package com.elvovia.ad.internal.beacon;

public final class BeaconNotice {
}
