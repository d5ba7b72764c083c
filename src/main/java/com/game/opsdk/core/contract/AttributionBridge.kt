/*
 * Merges attribution state from AttributionSnapshotRegistry with fallbacks from SdkReadiness, so
 * callers get a single view whichever source has data. Each getter reads the registry snapshot
 * anew, so the fields in currentSnapshot may come from different reads.
 */
package com.game.opsdk.core.contract

import com.game.opsdk.core.bootstrap.SdkReadiness

object AttributionBridge {

    fun currentSnapshot(): AttributionSnapshotRegistry.Snapshot {
        // Replaces registry fields with the merged values below. stableFallback comes from
        // attributionStableFallback, not from the isStable getter.
        return AttributionSnapshotRegistry.current().copy(
            channel = channel,
            campaign = campaign,
            isLive = isLive,
            stableFallback = SdkReadiness.attributionStableFallback,
            ready = isReadyForAb
        )
    }

    val isStable: Boolean
        get() = SdkReadiness.isAttributionStableForAb()

    val isReadyForAb: Boolean
        get() {
            val snapshot = AttributionSnapshotRegistry.current()
            // Ready when any one source says so: the registry's ready flag, its isStable value, or
            // SdkReadiness.
            return snapshot.ready || snapshot.isStable || SdkReadiness.isAttributionStableForAb()
        }

    val isLive: Boolean
        get() = AttributionSnapshotRegistry.current().isLive || SdkReadiness.attributionLive

    /**
     * Falls back twice: an empty registry channel uses SdkReadiness.channel, and if that is also
     * empty the result is "af_organic"; campaign has no such literal fallback and may be empty.
     */
    val channel: String
        get() = AttributionSnapshotRegistry.current().channel
            .ifEmpty { SdkReadiness.channel }
            .ifEmpty { "af_organic" }

    val campaign: String
        get() = AttributionSnapshotRegistry.current().campaign.ifEmpty { SdkReadiness.campaign }
}
