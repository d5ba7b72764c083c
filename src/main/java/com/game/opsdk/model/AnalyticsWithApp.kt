/*
 * Pairs the analytics and app config sections that AnalyticsConfigReader reads.
 */
package com.game.opsdk.model

data class AnalyticsWithApp(
    val analytics: Analytics,
    val app: App
)
