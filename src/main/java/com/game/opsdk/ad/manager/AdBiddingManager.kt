/*
 * Picks which cached ad to show for an ad unit by highest eCPM and keeps per-unit, per-zone,
 * per-network loss counters. showAdWithBidding reads the valid cached ads from AdCacheManager,
 * marks the winner as showing and pauses the unit's auto-request timer, then counts a loss for
 * every other ad and evicts that network's cache on the third loss. It then applies show metadata,
 * checks the show-count limit and shows the winner. A false outcome resumes the timer with
 * reloadSavedAd as its callback and evicts the winner. failureCounts is shared state and is read
 * or written only through keys from buildKey.
 */
package com.game.opsdk.ad.manager

import android.app.Activity
import com.game.opsdk.ad.base.BaseInterstitialAd
import com.game.opsdk.ad.base.BaseRewardAd
import com.game.opsdk.ad.cache.AdCacheManager
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.dispatcher.AdAutoRequestScheduler
import com.game.opsdk.ad.model.AdNetWorkSourceType
import com.game.opsdk.ad.model.OPAdData
import com.game.opsdk.ad.waterfall.WaterfallFailureTracker
import com.game.opsdk.utils.log.OpLogUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * 广告竞价管理器
 * 负责从缓存中选择最高 eCPM 的广告进行展示，并处理竞价失败的广告
 */
object AdBiddingManager {

    // 竞价失败计数器：key = adUnitId_adType_zoneId_networkType, value = 失败次数
    val failureCounts = ConcurrentHashMap<String, AtomicInteger>()

    /**
     * 清除失败计数
     * @param adUnitId 广告单元 ID
     * @param adType 广告类型
     * @param zoneId zone ID
     * @param adNetworkSourceType 广告网络源类型
     */
    fun clearFailureCount(
        adType: AdType,
        adUnitId: String,
        zoneId: String,
        adNetworkSourceType: String
    ) {
        // The key must be built exactly as recordFailure builds it, or the removal misses and the
        // old count carries on.
        val key = buildKey(adType, adUnitId, zoneId, adNetworkSourceType)
        // Removing the entry, rather than zeroing it, means the next recordFailure for this key
        // starts a new counter whose first value is 1.
        failureCounts.remove(key)
        OpLogUtil.d("OPAdLog", "清除失败计数: $key")
    }

    /**
     * 构建失败计数的 key
     * key 格式：adUnitId_adType_zoneId_networkType
     * @param adType 广告类型
     * @param adUnitId 广告单元 ID
     * @param zoneId zone ID
     * @param adNetworkSourceType 广告网络源类型
     * @return 失败计数的 key
     */
    fun buildKey(
        adType: AdType,
        adUnitId: String,
        zoneId: String,
        adNetworkSourceType: String
    ): String {
        // Field order is adUnitId, the AdType name, zoneId, then network; for example unit "u1",
        // REWARDED, zone "z" and network "n" give "u1_REWARDED_z_n".
        return "${adUnitId}_${adType.name}_${zoneId}_${adNetworkSourceType}"
    }

    /**
     * 记录竞价失败并返回当前失败次数
     * @param adType 广告类型
     * @param adUnitId 广告单元 ID
     * @param zoneId zone ID
     * @param adNetworkSourceType 广告网络源类型
     * @return 当前失败次数
     */
    fun recordFailure(
        adType: AdType,
        adUnitId: String,
        zoneId: String,
        adNetworkSourceType: String
    ): Int {
        val key = buildKey(adType, adUnitId, zoneId, adNetworkSourceType)
        // Kotlin's getOrPut on a ConcurrentMap does not replace an entry that is already present,
        // so callers for one key keep incrementing the counter stored in the map.
        val counter = failureCounts.getOrPut(key) { AtomicInteger(0) }
        // incrementAndGet returns the value after the increment, so the first recorded loss yields
        // 1.
        val failureCount = counter.incrementAndGet()
        OpLogUtil.d("OPAdLog", "竞价失败计数: $key, 当前失败次数=$failureCount")
        return failureCount
    }

    /**
     * 使用竞价机制展示广告
     * 从缓存中选择 eCPM 最高的广告进行展示
     *
     * @param adType 广告类型
     * @param activity 当前 Activity
     * @param adUnitId 广告单元 ID
     * @param adShowId 广告展示 ID（可选）
     * @param position 广告位置描述（可选）
     * @param fallbackShow 无法使用缓存广告展示时调用的原有展示逻辑
     * @return 是否成功触发展示
     */
    fun showAdWithBidding(
        adType: AdType,
        activity: Activity,
        adUnitId: String,
        adShowId: String? = null,
        position: String? = null,
        fallbackShow: () ->Boolean
    ): Boolean {
        // 获取所有符合条件的缓存广告
        val validCachedAds = AdCacheManager.getAllValidCachedAds(adUnitId, adType)

        // With nothing cached, a load is started for a later call, and the caller's own show path
        // decides this call's result.
        if (validCachedAds.isEmpty()) {
            OpLogUtil.d("OPAdBidding", "未找到缓存广告 : $adType, $adUnitId，触发一次加载")
            AdManager.reloadAd(adType, activity, adUnitId)
            return fallbackShow()
        }

        OpLogUtil.d("OPAdBidding", "找到 ${validCachedAds.size} 个缓存广告: $adType, $adUnitId，选择最高 eCPM")

        // 竞价：选择 eCPM 最高的广告
        val winner = validCachedAds.maxByOrNull { it.ad.ecpmValue }

        if (winner == null) {
            OpLogUtil.e("OPAdBidding", "从缓存广告中选择获胜广告失败")
            return fallbackShow()
        }

        // maxByOrNull keeps the first of equal maxima, so an eCPM tie goes to the ad that comes
        // earliest in the list from getAllValidCachedAds.
        val winnerEcpm = winner.ad.ecpmValue
        OpLogUtil.d("OPAdBidding", "已选择获胜广告: networkType=${winner.networkType}, eCPM=$winnerEcpm")

        // 标记获胜广告为正在展示，禁用所有可能的自动加载
        winner.ad.markAsShowing()
        // The mark and the timer pause are set before losers are processed and before the show.
        // Only the limit path below and a false result undo the pause.
        OpLogUtil.d("OPAdBidding", "已标记获胜广告为正在展示，防止自动加载触发")

        // 暂停该 adUnitId 的定时器
        AdAutoRequestScheduler.pauseAutoRequest(adUnitId, adType)

        // 处理竞价失败的广告：累计所有竞价失败广告的失败次数
        validCachedAds.forEach { cacheItem ->
            if (cacheItem != winner) {
                // Every cached ad except the winner (compared by equality) is a loser in this
                // round.
                val losingEcpm = cacheItem.ad.ecpmValue

                // 根据 networkType 获取 AdNetWorkSourceType
                val losingNetworkSourceType = AdNetWorkSourceType.findByValue(cacheItem.networkType)
                // An unknown network type skips the ad without recording a loss, because
                // removeCache needs the enum value.
                if (losingNetworkSourceType == null) {
                    OpLogUtil.w("OPAdBidding", "无效的网络类型: ${cacheItem.networkType}")
                    return@forEach
                }

                // 记录竞价失败并获取当前失败次数
                val failureCount = recordFailure(adType, adUnitId, cacheItem.zoneId, cacheItem.networkType)

                // A loser's count rises by one for each round it loses. Winning does not clear its
                // count anywhere in this object.
                OpLogUtil.d("OPAdBidding", "竞价失败广告: networkType=${cacheItem.networkType}, eCPM=$losingEcpm, 失败次数=$failureCount/3")

                // 如果失败次数 >= 3，清理缓存并重置计数
                if (failureCount >= 3) {
                    // Example: an ad that loses three rounds gets counts 1, 2 and 3. At 3 its
                    // cache is removed and its counter cleared, so if it is cached again it starts
                    // over at 1.
                    OpLogUtil.d("OPAdBidding", "竞价失败次数达到3次，清理缓存: networkType=${cacheItem.networkType}, zoneId=${cacheItem.zoneId}")
                    // Eviction is keyed by unit, type and network type only. The counter key also
                    // includes zoneId, and only this zone's counter is cleared.
                    AdCacheManager.removeCache(adUnitId, adType, losingNetworkSourceType)
                    // 重置该广告的失败计数
                    clearFailureCount(adType, adUnitId, cacheItem.zoneId, cacheItem.networkType)
                } else {
                    OpLogUtil.d("OPAdBidding", "竞价失败次数未达到3次，保留缓存: networkType=${cacheItem.networkType}, zoneId=${cacheItem.zoneId}, 失败次数=$failureCount")
                }
            }
        }

        // 更新广告元数据
        winner.ad.adData?.let { adData ->
            if (!adShowId.isNullOrEmpty()) {
                // A null or empty adShowId or position leaves the value already stored on the ad
                // unchanged.
                adData.adShowId = adShowId
            }
            if (!position.isNullOrEmpty()) {
                adData.position = position
            }

            // 检查展示次数限制
            val maxShowCount = adData.adUnitConfigs.reqMaxT
            // When the show-count limit rejects the show, this returns before the recovery block
            // below, so it clears the showing mark and resumes the timer set above itself, and
            // keeps the ad cached. If getAdData() returns null, the limit is not checked at all.
            if (!AdShowCountManager.canShowAd(adUnitId, maxShowCount)) {
                // The limit comes from the winner's own unit config as reqMaxT. AdShowCountManager
                // decides against it for this adUnitId.
                OpLogUtil.w("OPAdBidding", "广告已达到最大展示次数限制: adUnitId=$adUnitId, maxShowCount=$maxShowCount")
                winner.ad.markShowed()
                val reqAutoT = adData.adUnitConfigs.reqAutoT
                if (reqAutoT > 0) AdAutoRequestScheduler.resumeAutoRequest(adUnitId, adType, adData, reqAutoT, ::reloadSavedAd)
                return fallbackShow()
            }
        }

        // 记录成功
        WaterfallFailureTracker.recordSuccess(adUnitId)

        // 根据广告类型展示获胜广告
        return when (adType) {
            // WaterfallFailureTracker.recordSuccess has already run at this point, so a winner
            // that turns out not ready still counted as a success there.
            AdType.REWARDED -> {
                // The cast yields null for an ad of another class. That null is handled like a
                // not-ready ad and gives false.
                val rewardAd = winner.ad as? BaseRewardAd
                if (rewardAd?.isAdReady() == true) {
                    rewardAd.show(activity, winner.zoneId)
                    true
                } else {
                    OpLogUtil.e("OPAdBidding", "获胜的激励视频广告未准备好")
                    false
                }
            }

            AdType.INTERSTITIAL -> {
                val interstitialAd = winner.ad as? BaseInterstitialAd
                if (interstitialAd?.isAdReady() == true) {
                    interstitialAd.show(activity, winner.zoneId)
                    true
                } else {
                    OpLogUtil.e("OPAdBidding", "获胜的插屏广告未准备好")
                    false
                }
            }

            // The banner result is whatever fallbackShow returns. If that is false, the recovery
            // below also evicts the cached banner winner.
            AdType.BANNER -> {
                // 横幅广告使用回退逻辑
                OpLogUtil.w("OPAdBidding", "横幅广告竞价未完全实现，使用回退逻辑")
                fallbackShow()
            }

            else -> {
                // Unsupported types return false, which runs the recovery block: the timer resumes
                // and the winner is evicted.
                OpLogUtil.w("OPAdBidding", "不支持的广告类型用于竞价: $adType")
                false
            }
        }.also { success ->
            if (!success) {
                // 广告播放失败，恢复定时器并从缓存中移除该未准备好的广告
                OpLogUtil.w("OPAdBidding", "广告播放失败，恢复定时器并从缓存中移除: adUnitId=$adUnitId, zoneId=${winner.zoneId}")

                // 恢复定时器
                winner.ad.adData?.let { adData ->
                    val reqAutoT = adData.adUnitConfigs.reqAutoT
                    // With reqAutoT of 0 or less the timer stays paused after a failure. On a true
                    // result this method never resumes it at all.
                    if (reqAutoT > 0) {
                        OpLogUtil.d("OPAdBidding", "恢复定时器自动加载: adUnitId=$adUnitId, reqAutoT=$reqAutoT")
                        AdAutoRequestScheduler.resumeAutoRequest(adUnitId, adType, adData, reqAutoT, ::reloadSavedAd)
                    }
                }

                // The winner is evicted by network type. An unmapped type is only logged, and the
                // not-ready ad stays cached.
                val networkSourceType = AdNetWorkSourceType.findByValue(winner.networkType)
                if (networkSourceType != null) {
                    OpLogUtil.d("OPAdBidding", "从缓存中移除未准备好的广告: adUnitId=$adUnitId, zoneId=${winner.zoneId}, networkType=$networkSourceType")
                    AdCacheManager.removeCache(adUnitId, adType, networkSourceType)
                } else {
                    OpLogUtil.w("OPAdBidding", "无效的网络类型，无法移除缓存: ${winner.networkType}")
                }
            }
        }
    }

    /**
     * 重新请求广告（使用保存的元数据）
     * @param savedAdData 保存的广告数据
     * @param savedAdType 保存的广告类型
     */
    fun reloadSavedAd(savedAdData: OPAdData, savedAdType: AdType) {
        // 检查是否有广告正在展示中
        if (AdCacheManager.isAdShowing(savedAdData.adUnitId, savedAdType)) {
            // The scheduler calls this back through resumeAutoRequest. Returning while an ad for
            // the unit is showing stops a timer tick from reloading during display.
            OpLogUtil.d("OPAdBidding", "广告正在展示中，跳过自动请求: adUnitId=${savedAdData.adUnitId}, adType=$savedAdType")
            return
        }

        OpLogUtil.d("OPAdBidding", "自动请求广告: adUnitId=${savedAdData.adUnitId}, adType=$savedAdType")

        // 获取当前 Activity
        val activity = AdLifecycleManager.currentActivity
        // AdManager.reloadAd needs an Activity. With none available this tick's request is
        // dropped, not queued.
        if (activity != null) {
            AdManager.reloadAd(savedAdType, activity, savedAdData.adUnitId)
        } else {
            OpLogUtil.w("OPAdBidding", "当前无可用 Activity，跳过自动请求: ${savedAdData.adUnitId}")
        }
    }
}
