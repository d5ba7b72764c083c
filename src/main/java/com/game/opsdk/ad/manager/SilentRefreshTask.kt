/*
 * Runs one background refresh through AdConfigManager.fetchAndUpdateSilently, then clears that
 * manager's isRefreshing flag.
 */
package com.game.opsdk.ad.manager

import com.game.opsdk.utils.log.OpLogUtil

/**
 * 后台静默刷新任务。
 *
 * finally 块保证 [AdConfigManager.isRefreshing] 无论成功失败均重置为 false。
 */
internal class SilentRefreshTask(
    private val staleMs: Long,
    private val configManager: AdConfigManager
) {
    /** finally 保证 isRefreshing 无论成功/失败均重置为 false */
    suspend fun refresh() {
        try {
            // Integer division shows staleMs in whole minutes; for example, 1,800,000 logs 30 and
            // 90,000 logs 1.
            OpLogUtil.d("OPAdLog", "[AD-CFG] 配置距上次就绪已超 ${staleMs / 60_000} 分钟，开始后台静默刷新")
            configManager.fetchAndUpdateSilently()
        } finally {
            // This also runs when the coroutine is cancelled during the fetch, because
            // cancellation arrives as an exception.
            configManager.isRefreshing.set(false)
            OpLogUtil.d("OPAdLog", "[AD-CFG] 后台静默刷新结束，isRefreshing=false")
        }
    }
}
