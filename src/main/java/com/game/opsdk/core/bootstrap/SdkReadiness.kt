/*
 * Shared attribution and AB readiness state. updateAttribution and updateAbSnapshot store incoming
 * values, set phase and publish an event on SdkEventBus. Attribution updates are also pushed to
 * AttributionSnapshotRegistry. markAttributionStableFallback is the path AttributionTimeoutGate
 * uses when live data is late.
 */
package com.game.opsdk.core.bootstrap

import com.game.opsdk.core.contract.AttributionSnapshotRegistry

import java.util.concurrent.atomic.AtomicReference

/**
 * 归因 / AB 共用的跨模块 readiness 状态。
 */
object SdkReadiness {
    @Volatile
    var attributionCacheReady: Boolean = false

    @Volatile
    var attributionLive: Boolean = false

    @Volatile
    var attributionStableFallback: Boolean = false

    /**
     * "unknown" is mapped to "af_organic" on both write and read, so setting "unknown" stores and
     * returns "af_organic".
     */
    @Volatile
    var channel: String = ""
        get() = if (field == "unknown") "af_organic" else field
        set(value) {
            field = if (value == "unknown") "af_organic" else value
        }

    @Volatile
    var campaign: String = ""

    @Volatile
    var abGeneration: Int = 0

    @Volatile
    var abStable: Boolean = false

    @Volatile
    var abComplete: Boolean = false

    private val phaseRef = AtomicReference(SdkPhase.NONE)

    val phase: SdkPhase
        get() = phaseRef.get()

    /**
     * AB 仅在归因 live 或 stable 兜底后视为归因稳定。
     */
    fun isAttributionStableForAb(): Boolean = attributionLive || attributionStableFallback

    /**
     * Overwrites unconditionally, so phase can move from an AB phase back to an attribution phase.
     */
    fun markPhase(phase: SdkPhase) {
        phaseRef.set(phase)
    }

    fun updateAttribution(channel: String, campaign: String, isLive: Boolean) {
        this@SdkReadiness.channel = channel
        this@SdkReadiness.campaign = campaign
        // A cache update after live data leaves phase unchanged.
        if (isLive) {
            attributionLive = true
            markPhase(SdkPhase.ATTRIBUTION_LIVE_READY)
            AttributionTimeoutGate.cancelPending()
        } else {
            attributionCacheReady = true
            if (!attributionLive) {
                markPhase(SdkPhase.ATTRIBUTION_CACHE_READY)
            }
        }
        // The last argument is true after any live, cached or fallback attribution.
        AttributionSnapshotRegistry.update(
            channel,
            campaign,
            isLive,
            attributionStableFallback,
            isLive || attributionStableFallback || attributionCacheReady
        )
        SdkEventBus.publish(
            AttributionReadyEvent(
                channel = channel,
                campaign = campaign,
                isLive = isLive
            )
        )
    }

    fun markAttributionStableFallback() {
        // Takes effect only once and only before live data; after a live update it returns without
        // publishing.
        if (attributionLive || attributionStableFallback) return
        attributionStableFallback = true
        AttributionSnapshotRegistry.markStableFallback(
            channel,
            campaign
        )
        SdkEventBus.publish(
            AttributionReadyEvent(
                channel = channel,
                campaign = campaign,
                isLive = false
            )
        )
    }

    fun updateAbSnapshot(generation: Int, stable: Boolean, complete: Boolean) {
        abGeneration = generation
        abStable = stable
        abComplete = complete
        // complete does not affect phase.
        val newPhase = if (stable) SdkPhase.AB_STABLE_READY else SdkPhase.AB_LOCAL_READY
        markPhase(newPhase)
        SdkEventBus.publish(
            AbSnapshotReadyEvent(
                generation = generation,
                stable = stable,
                complete = complete
            )
        )
    }
}
