/*
 * Network source kinds with the string values that AdCacheManager stores as networkType;
 * findByValue passes the lookup on and may return null.
 */
package com.game.opsdk.ad.model

import app.analytic.context.AdNetworkSourceLookup

/**
 * 广告源类型：配置中 adUnitType 1 为聚合（MEDIATION），2 为非竞价瀑布流（NON_BIDDER）
 */
enum class AdNetWorkSourceType(val value: String) {
    MEDIATION("mediation"),
    NON_BIDDER("non_bidder");

    companion object {
        fun findByValue(value: String): AdNetWorkSourceType? = AdNetworkSourceLookup.findByValue(value)
    }
}
