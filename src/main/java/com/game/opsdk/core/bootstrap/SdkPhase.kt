package com.game.opsdk.core.bootstrap

/** The start phases that attribution and A/B reach, as [SdkReadiness] marks them. */
enum class SdkPhase {
    NONE,
    ATTRIBUTION_CACHE_READY,
    ATTRIBUTION_LIVE_READY,
    AB_LOCAL_READY,
    AB_STABLE_READY
}
