/*
 * Empty marker type that BeaconMessageTask carries; it has no fields or methods.
 */
package com.elvovia.ad.internal.beacon;

public final class BeaconMessage {
}
