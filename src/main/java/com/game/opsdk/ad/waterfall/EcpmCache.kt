package com.game.opsdk.ad.waterfall

import analytics2.AdCacheKeys
import com.game.opsdk.utils.OpSPUtils
import com.game.opsdk.utils.log.OpLogUtil
import java.util.concurrent.ConcurrentHashMap

/**
 * eCPM 缓存管理器
 *
 * 统一管理广告单元的 eCPM 缓存，支持持久化存储和内存缓存。
 * 所有 eCPM 相关的数据操作（包括保存、读取、清除等）都通过此类进行。
 *
 * 注意：
 * - 缓存没有 TTL，写入后一直有效，直到被移除或清理
 * - 清理缓存时立即清除所有数据，不保留任何备份
 *
 * 设计说明：
 * - 使用 OpSPUtils 进行持久化存储，应用重启后缓存不丢失
 * - 内存缓存提供快速访问，避免每次都去读取持久化存储
 * - 缓存大小限制：最多缓存 200 个广告单元的 eCPM
 *
 * @see OpSPUtils
 */
object EcpmCache {
    /**
     * 内存缓存 Map
     *
     * Key: 广告单元 ID（adUnitId）
     * Value: 对应的 eCPM 值
     *
     * 使用 ConcurrentHashMap 确保线程安全。
     */
    private val cache = ConcurrentHashMap<String, Double>()

    /**
     * 最大缓存数量
     *
     * 缓存达到 200 个条目后，存入新值前会移除键集合中的第一个条目。
     */
    private const val MAX_CACHE_SIZE = 200

    /**
     * OpSPUtils 实例
     *
     * 用于持久化存储 eCPM 数据，确保应用重启后数据不丢失。
     * 存储的 key 格式：`AdCacheKeys.getEcpmKey(adUnitId)`
     */
    private val spUtils = OpSPUtils.getInstance()

    /**
     * 保存 eCPM 并更新缓存
     *
     * 同时更新内存缓存和持久化存储。
     * 每次调用都会重新写入当前值。
     *
     * 持久化存储的 key 格式：`AdCacheKeys.getEcpmKey(adUnitId)`
     *
     * @param adUnitId 广告单元 ID
     * @param ecpm eCPM 值
     *
     * @see AdCacheKeys.getEcpmKey
     */
    fun put(adUnitId: String, ecpm: Double) {
        // Eviction touches memory only: the removed unit's SP value stays, so get() or contains()
        // can load it back later.
        if (cache.size >= MAX_CACHE_SIZE) {
            val firstKey = cache.keys.firstOrNull()
            if (firstKey != null) {
                cache.remove(firstKey)
                OpLogUtil.d(
                    "OPAdEcpm",
                    "eCPM 缓存已满，移除最旧缓存: adUnitId=$firstKey"
                )
            }
        }
        cache[adUnitId] = ecpm
        val ecpmKey = AdCacheKeys.getEcpmKey(adUnitId)
        spUtils.putString(ecpmKey, ecpm.toString())
        OpLogUtil.d(
            "OPAdEcpm",
            "广告曝光缓存 eCPM: 外层 adUnitId=$adUnitId, eCPM=$ecpm (已保存到 SP), 缓存大小=${cache.size}"
        )
    }

    /**
     * 获取 eCPM
     *
     * 优先从内存缓存获取，如果内存缓存不存在，则从持久化存储加载到内存并返回。
     *
     * @param adUnitId 广告单元 ID
     * @return eCPM 值，如果不存在或数据无效则返回 null
     *
     * 说明：
     * - 从持久化存储读取时，会解析字符串格式的 eCPM 值
     * - 如果解析失败（格式错误），会从持久化存储中移除该条目并返回 null
     */
    fun get(adUnitId: String): Double? {
        val cachedEcpm = cache[adUnitId]
        if (cachedEcpm != null) {
            return cachedEcpm
        }

        val ecpmKey = AdCacheKeys.getEcpmKey(adUnitId)
        val ecpmValue = spUtils.getString(ecpmKey)
        // A missing or empty SP value returns null without touching the memory cache.
        if (ecpmValue.isNullOrEmpty()) {
            return null
        }
        return try {
            val ecpmDouble = ecpmValue.toDouble()
            // Written straight into the map, not through put(), so no size check or eviction runs
            // on this path.
            cache[adUnitId] = ecpmDouble
            OpLogUtil.d(
                "OPAdEcpm",
                "从 SP 加载 eCPM: 外层 adUnitId=$adUnitId, eCPM=${ecpmDouble}"
            )
            ecpmDouble
        } catch (e: NumberFormatException) {
            OpLogUtil.e(
                "OPAdEcpm",
                "从 SP 读取 eCPM 格式错误: adUnitId=$adUnitId, value=$ecpmValue",
                e
            )
            // The malformed value is deleted so later lookups return null without parsing it
            // again.
            spUtils.remove(ecpmKey)
            null
        }
    }

    /**
     * 清除所有 eCPM 缓存
     *
     * 同时清除内存缓存和持久化存储，立即删除所有数据，不保留任何备份。
     *
     * 注意事项：
     * - 清理后，所有广告单元的 eCPM 都无法获取，需要重新记录
     */
    fun clear() {
        // Keys are copied before clearing because the SP keys are derived from them. Units found
        // only in SP, such as evicted ones or those of an earlier launch, are added from its keys.
        val ecpmPrefix = AdCacheKeys.getEcpmKey("")
        val adUnitIds = cache.keys.toSet() + spUtils.sharedPreferences.all.keys
            .filter { it.startsWith(ecpmPrefix) }.map { it.removePrefix(ecpmPrefix) }
        cache.clear()
        adUnitIds.forEach { adUnitId ->
            val ecpmKey = AdCacheKeys.getEcpmKey(adUnitId)
            spUtils.remove(ecpmKey)
        }
        OpLogUtil.d("OPAdEcpm", "已清除所有 eCPM 缓存 (内存和 SP)")
    }

    /**
     * 获取 eCPM（带默认值）
     *
     * 优先返回缓存 eCPM，如果缓存不存在，则返回默认值。
     *
     * @param adUnitId 广告单元 ID
     * @param defaultValue 默认值，默认 0.0
     * @return 如果有有效缓存则返回缓存值，否则返回默认值
     */
    fun getOrDefault(adUnitId: String, defaultValue: Double = 0.0): Double {
        // Missing and malformed entries both yield defaultValue, indistinguishable from a stored
        // value equal to it.
        val ecpm = get(adUnitId) ?: defaultValue
        OpLogUtil.d(
            "OPAdEcpm",
            "获取 eCPM 缓存: 外层 adUnitId=$adUnitId, eCPM=$ecpm"
        )
        return ecpm
    }

    /**
     * 检查缓存是否存在
     *
     * 判断指定广告单元是否有有效的 eCPM 缓存。
     * 会检查：
     * - 广告单元是否在内存缓存中
     * - 持久化存储中的数据是否存在且格式有效
     *
     * @param adUnitId 广告单元 ID
     * @return 如果缓存存在且有效返回 true，否则返回 false
     */
    fun contains(adUnitId: String): Boolean {
        // Like get(), an SP hit is loaded into memory and a malformed value is deleted, so this
        // check can change state.
        if (cache.containsKey(adUnitId)) {
            return true
        }
        val ecpmKey = AdCacheKeys.getEcpmKey(adUnitId)
        val ecpmValue = spUtils.getString(ecpmKey)
        if (ecpmValue.isNullOrEmpty()) {
            return false
        }
        return try {
            val ecpm = ecpmValue.toDouble()
            cache[adUnitId] = ecpm
            true
        } catch (e: NumberFormatException) {
            OpLogUtil.e(
                "OPAdEcpm",
                "从 SP 读取 eCPM 格式错误: adUnitId=$adUnitId, value=$ecpmValue",
                e
            )
            spUtils.remove(ecpmKey)
            false
        }
    }

    /**
     * 移除指定广告单元的缓存
     *
     * 同时从内存缓存和持久化存储中删除。
     *
     * @param adUnitId 广告单元 ID
     */
    fun remove(adUnitId: String) {
        cache.remove(adUnitId)
        val ecpmKey = AdCacheKeys.getEcpmKey(adUnitId)
        spUtils.remove(ecpmKey)
        OpLogUtil.d("OPAdEcpm", "已移除 eCPM 缓存: $adUnitId (内存和 SP)")
    }

    /**
     * 获取所有缓存的广告单元 ID 列表
     *
     * 返回内存缓存中当前存储的所有广告单元 ID 的副本。
     * 注意：此方法只返回内存缓存中的数据，不会扫描持久化存储。
     *
     * @return 缓存中所有广告单元 ID 的集合（Set），如果缓存为空则返回空集合
     */
    fun getAllAdUnitIds(): Set<String> {
        // A copy: later puts and removals do not change the returned set.
        return cache.keys.toSet()
    }
}
