/*
 * Keeps per-ad-unit waterfall failure state in three concurrent maps keyed by adUnitId: the number
 * of failures recorded since the last success, the source count of the latest failed request, and
 * the prices that failed last. recordFailure adds to that state. recordSuccess and clear drop all
 * three entries for one unit, and clearAll empties every map. wasLastRequestAllFailed reads the
 * count and the request size together.
 */
package com.game.opsdk.ad.waterfall

import java.util.concurrent.ConcurrentHashMap

/**
 * 瀑布流失败追踪器
 *
 * 用于追踪广告源在瀑布流中的失败情况。
 *
 * 特点：
 * - 线程安全（使用 ConcurrentHashMap）
 * - 按 adUnitId 独立追踪
 * - 成功后自动重置失败计数
 */
internal object WaterfallFailureTracker {

    // 按 adUnitId 存储失败次数
    private val failureCounts = ConcurrentHashMap<String, Int>()

    // 按 adUnitId 存储上次请求的数量
    private val lastRequestCounts = ConcurrentHashMap<String, Int>()

    // 按 adUnitId 存储上次失败的价格列表
    private val lastFailedPrices = ConcurrentHashMap<String, List<Double>>()

    /**
     * 获取指定 adUnitId 的失败次数
     */
    fun getFailureCount(adUnitId: String): Int {
        // Units never recorded, or reset by recordSuccess or clear, read as zero.
        return failureCounts.getOrDefault(adUnitId, 0)
    }

    /**
     * 获取上次失败的价格列表
     */
    fun getLastFailedPrices(adUnitId: String): List<Double> {
        // Prices come back in ascending order, since recordFailure sorts them before storing.
        return lastFailedPrices[adUnitId] ?: emptyList()
    }

    /**
     * 记录一次失败
     * @param adUnitId 广告单元ID
     * @param requestedCount 本次请求的广告源数量
     * @param failedPrices 本次失败的价格列表
     */
    fun recordFailure(adUnitId: String, requestedCount: Int, failedPrices: List<Double> = emptyList()) {
        // Each call adds one, so three failures with no success in between give 3.
        val currentCount = failureCounts.getOrDefault(adUnitId, 0)
        failureCounts[adUnitId] = currentCount + 1
        lastRequestCounts[adUnitId] = requestedCount
        // An empty list keeps the previously stored prices instead of erasing them.
        if (failedPrices.isNotEmpty()) {
            lastFailedPrices[adUnitId] = failedPrices.sorted()
        }
        com.game.opsdk.utils.log.OpLogUtil.d(
            "OPAdLog",
            "记录失败: adUnitId=$adUnitId, 失败次数=${currentCount + 1}, 请求数量=$requestedCount, 失败价格=$failedPrices"
        )
    }

    /**
     * 记录一次成功
     * 成功后重置该 adUnitId 的所有追踪数据
     */
    fun recordSuccess(adUnitId: String) {
        failureCounts.remove(adUnitId)
        lastRequestCounts.remove(adUnitId)
        lastFailedPrices.remove(adUnitId)
        com.game.opsdk.utils.log.OpLogUtil.d(
            "OPAdLog",
            "记录成功: $adUnitId，已重置失败计数"
        )
    }

    /**
     * 判断上次是否全部失败
     * @return 有失败记录且上次请求数量不少于 3 时返回 true
     */
    fun wasLastRequestAllFailed(adUnitId: String): Boolean {
        // Example: after recordFailure(id, 3) this is true; after recordFailure(id, 2) it is false
        // even though a failure exists; after recordSuccess both read 0 and it is false.
        val failCount = failureCounts.getOrDefault(adUnitId, 0)
        val lastCount = lastRequestCounts.getOrDefault(adUnitId, 0)
        return failCount > 0 && lastCount >= 3
    }

    /**
     * 清除指定 adUnitId 的追踪数据
     */
    fun clear(adUnitId: String) {
        failureCounts.remove(adUnitId)
        lastRequestCounts.remove(adUnitId)
        lastFailedPrices.remove(adUnitId)
        com.game.opsdk.utils.log.OpLogUtil.d("OPAdLog", "已清除失败追踪: $adUnitId")
    }

    /**
     * 清除所有追踪数据
     */
    fun clearAll() {
        failureCounts.clear()
        lastRequestCounts.clear()
        lastFailedPrices.clear()
        com.game.opsdk.utils.log.OpLogUtil.d("OPAdLog", "已清除所有失败追踪")
    }
}
