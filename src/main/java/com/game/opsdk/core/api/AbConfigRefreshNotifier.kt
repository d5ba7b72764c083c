package com.game.opsdk.core.api

/** Re-runs the A/B conditions that were waiting for attribution. */
interface AbConfigRefreshNotifier {
    fun notifyRefreshConfig()
}
