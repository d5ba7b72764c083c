/*
 * Keeps one process-wide attribution snapshot of channel, campaign and status flags in a volatile
 * field that each write replaces whole. update and markStableFallback build the new snapshot from
 * the old one, so isLive, stableFallback and ready can turn true but never back to false.
 * restoreCachedFromStorage reads shared preferences into a separate snapshot and leaves the
 * current one untouched. All three paths turn the channel "unknown" into "af_organic".
 */
package com.game.opsdk.core.contract

import com.game.opsdk.utils.OpSPUtils

/**
 * 归因快照注册表
 */
object AttributionSnapshotRegistry {

    const val SP_KEY_CHANNEL = "op_appsFlyer_channelName_data"
    const val SP_KEY_CAMPAIGN = "op_appsFlyer_campaign_data"
    const val SP_KEY_ATTRIBUTION_DATA = "op_appsFlyer_attribution_data"

    data class Snapshot(
        val channel: String = "",
        val campaign: String = "",
        val isLive: Boolean = false,
        val stableFallback: Boolean = false,
        val ready: Boolean = false
    ) {
        /**
         * True when live data has arrived or a stable fallback was marked.
         */
        val isStable: Boolean get() = isLive || stableFallback
    }

    @Volatile
    private var currentSnapshot = Snapshot()

    fun current(): Snapshot = currentSnapshot

    /**
     * Defaults are read at call time. With no ready argument, a non-empty channel alone makes the
     * snapshot ready. Channel and campaign always overwrite, even when empty. Example: if the
     * current snapshot has isLive=true, update("x", "", false) still gives isLive=true.
     */
    fun update(
        channel: String,
        campaign: String,
        isLive: Boolean,
        stableFallback: Boolean = currentSnapshot.stableFallback,
        ready: Boolean = isLive || stableFallback || channel.isNotEmpty()
    ) {
        currentSnapshot = Snapshot(
            channel = if (channel == "unknown") "af_organic" else channel,
            campaign = campaign,
            isLive = isLive || currentSnapshot.isLive,
            stableFallback = stableFallback || currentSnapshot.stableFallback,
            ready = ready || currentSnapshot.ready
        )
    }

    /** 标记稳定兜底；空值沿用当前快照 */
    fun markStableFallback(
        channel: String = currentSnapshot.channel,
        campaign: String = currentSnapshot.campaign
    ) {
        // An empty channel, passed or resolved, keeps the current channel.
        val resolvedChannel = if (channel == "unknown") "af_organic" else channel
        currentSnapshot = currentSnapshot.copy(
            channel = resolvedChannel.ifEmpty { currentSnapshot.channel },
            campaign = campaign.takeIf { it.isNotEmpty() } ?: currentSnapshot.campaign,
            stableFallback = true,
            ready = true
        )
    }

    /** 冷启动缓存归因 — 直接读 SP */
    fun restoreCachedFromStorage(): Snapshot? {
        val sp = OpSPUtils.getInstance()
        val channel = sp.getString(SP_KEY_CHANNEL, "") ?: ""
        val campaign = sp.getString(SP_KEY_CAMPAIGN, "") ?: ""
        val hasRaw = sp.contains(SP_KEY_ATTRIBUTION_DATA)
        // Returns null only when the channel is empty and no raw data key exists. A raw key alone
        // yields a ready snapshot with an empty channel.
        if (channel.isEmpty() && !hasRaw) return null
        return Snapshot(
            channel = if (channel == "unknown") "af_organic" else channel,
            campaign = campaign,
            isLive = false,
            stableFallback = false,
            ready = true
        )
    }
}
