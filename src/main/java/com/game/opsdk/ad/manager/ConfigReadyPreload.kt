/*
 * Logs, then calls the onConfigReady callback of configManager; when it is null, nothing runs.
 */
package com.game.opsdk.ad.manager

import com.game.opsdk.utils.log.OpLogUtil

internal suspend fun AdConfigManager.configReadyPreload(configManager: AdConfigManager) {
        OpLogUtil.d("OPAdLog", "[AD-CFG] 通知配置就绪，触发预加载")
        configManager.onConfigReady?.invoke()
    }
