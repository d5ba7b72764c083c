/*
 * Issues one load per registered ad type at startup, using AdLifecycleManager's current Activity
 * and each type's plan placement. If no Activity exists the whole call is skipped, and types
 * without a plan or a buildable request are skipped individually.
 */
package com.game.opsdk.ad.manager

import com.game.opsdk.ad.util.AdRequestBuilder
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 启动预加载
 *
 * 行为：
 * 1. 获取当前 Activity（没有则跳过）
 * 2. 遍历启动预加载的广告类型：
 * 3.  获取对应计划去获取 placementId
 * 4.  调用 AdRequestBuilder.buildLoadRequest() 构建加载请求
 * 5.  调用 AdManager.loadAd() 触发加载
 */
class AdStartupPreloader(
    val planManager: AdPlanManager,
) {

    fun preloadOnStartup() {
        val activity = AdLifecycleManager.currentActivity
        if (activity == null) {
            OpLogUtil.w("AdStartupPreloader", "当前无 Activity，跳过启动预加载")
            return
        }

        // Counts only types whose load was actually handed to AdManager.
        var count = 0
        AdTypeRegistry.all.forEach { adType ->
            val plan = planManager.getPlan(adType) ?: return@forEach
            // The listener is null, so outcomes of these preloads are not reported back to any
            // caller.
            val loadRequest = AdRequestBuilder.buildLoadRequest(
                adType = adType,
                activity = activity,
                adUnitId = plan.adUnitId,
                listener = null,
            ) ?: return@forEach

            OpLogUtil.d("AdStartupPreloader", "预加载 ${adType.key} placementId=${plan.adUnitId}")
            AdManager.loadAd(loadRequest)
            count++
        }
        OpLogUtil.d("AdStartupPreloader", "启动预加载完成，共触发 $count 种广告类型")
    }
}
