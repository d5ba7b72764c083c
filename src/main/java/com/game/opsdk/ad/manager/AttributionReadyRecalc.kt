/*
 * Logs the event's isLive flag, then has the configManager argument recompute ad plans from adData
 * through calculatePlansOnly; this is a suspend function.
 */
package com.game.opsdk.ad.manager

import com.game.opsdk.ad.model.OPNetWorkAdData
import com.game.opsdk.core.bootstrap.AttributionReadyEvent
import com.game.opsdk.utils.log.OpLogUtil

internal suspend fun AdConfigManager.attributionReadyRecalc(
    event: AttributionReadyEvent,
    configManager: AdConfigManager,
    adData: OPNetWorkAdData
    ) {
        OpLogUtil.d("OPAdLog", "[AD-CFG] 归因数据就绪（isLive=${event.isLive}），触发广告计划静默重算")
        configManager.calculatePlansOnly(adData)
    }
