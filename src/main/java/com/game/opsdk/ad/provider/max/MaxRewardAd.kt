/*
 * Loads, shows and tears down an AppLovin MAX rewarded video for a zone, and reports progress
 * through a RewardVideoProxyListener. loadRewardVideo stores the activity, zone and proxy
 * listener, then builds a MaxRewardedAd with its event listener, which is optionally wrapped by
 * AppHarbr, and a revenue listener before starting the load. show and isAdReady read the same
 * maxRewardedAd and currentProxyListener fields, so loadRewardVideo must run first.
 * handleAutoCacheRetryForReward schedules a delayed reload on the main looper with exponential
 * backoff; destroy clears the instance, and the pending reload checks for that before it loads.
 */
package com.game.opsdk.ad.provider.max

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.ad.AppHarbrEventParams
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.game.opsdk.ad.appharbr.AppHarbrManager
import com.game.opsdk.ad.base.BaseRewardAd
import com.game.opsdk.ad.cache.AdCacheManager
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.proxy.RewardVideoProxyListener
import com.game.opsdk.core.contract.AbParameterBridge
import com.game.opsdk.utils.log.OpLogUtil
import ad.analytics.data.RewardAdListener
import lifecycle.ActivityLifecycleResolver
import java.util.concurrent.TimeUnit
import kotlin.math.pow

/**
 * Max 平台激励视频广告实现
 */
class MaxRewardAd : BaseRewardAd() {

    /**
     * The live MAX instance for the last loaded zone; when it is null, show only logs and a
     * scheduled retry stops without loading.
     */
    @JvmField
    var maxRewardedAd: MaxRewardedAd? = null
    /**
     * Kept after loading so that show and isAdReady can report errors, readiness and intercepts to
     * the caller that asked for the load.
     */
    private var currentProxyListener: RewardVideoProxyListener? = null


    /**
     * Every call replaces the MAX instance and listeners and starts a new load, and the result
     * arrives later through the listener set here.
     */
    override fun loadRewardVideo(
        activity: Activity,
        zoneId: String,
        proxyListener: RewardVideoProxyListener
    ) {
        this.activity = activity
        currentProxyListener = proxyListener
        this.zoneId = zoneId
        proxyListener.setAdZoneId(zoneId)

        // 每次请求都需要设置 activityRef
        setActivityRef(activity)

        OpLogUtil.d("OPAdLog", "开始加载激励视频: zoneId=$zoneId, positionId=$placementId")

        // 标记外部请求（用于检测是否有外部部分在请求广告）
        AdCacheManager.markExternalRequest(zoneId, AdType.REWARDED)

        // The external request has already been marked at this point, so a failed init still
        // counts as an outside request for the zone.
        if (!MaxAdSDK.isInitialized()) {
            OpLogUtil.e("OPAdLog", "MaxAdSDK 未初始化")
            notifyAdError(proxyListener, -1, "MaxAdSDK not initialized")
            return
        }

        notifyPlatformAdStart(proxyListener, null, 2)

        OpLogUtil.d("OPAdLog", "加载激励视频广告: zoneId=$zoneId, AppHarbr开关: $isAppHarBrEnabled")

        // 创建 MaxRewardedAd 实例
        maxRewardedAd = MaxRewardedAd.getInstance(zoneId)

        // 禁用内置自动重试
        if (isWaterfallEnabled) {
            // With the smart waterfall on, MAX's own retries are turned off, and
            // handleAutoCacheRetryForReward also skips its retry, so a failed load is not retried
            // from this class.
            maxRewardedAd?.setExtraParameter("disable_auto_retries", "true")
        }

        OpLogUtil.d("OPAdLog", "maxRewardedAd 的哈希值 : ${maxRewardedAd.hashCode()}")

        // 创建事件监听器
        var listener = createMaxRewardedAdListener(zoneId, proxyListener)

        OpLogUtil.d("OPAdLog", " maxAd:$maxRewardedAd")
        // 获取 Activity 的 Lifecycle
        val lifecycle = ActivityLifecycleResolver.lifecycleOf(activity)

        // 如果开启了 AppHarbr 分析，集成 AppHarbr
        if (isAppHarBrEnabled) {
            // The interception callback only logs, so a blocked ad does not start a new load here.
            val eventCallback = AppHarbrManager.createDefaultCallback(
                AdType.REWARDED,
                zoneId,
                { shouldLoadNewAd: Boolean ->
                    OpLogUtil.d("OPAdLog", "AppHarbr 已拦截，是否加载新广告: $shouldLoadNewAd")
                    // 如果 AppHarbr 拦截了广告，可以在这里处理
                }
            )
            val analyzeListener = AppHarbrManager.createAnalyzeListener(
                AdType.REWARDED,
                zoneId,
                AppHarbrEventParams(
                    adData?.adUnitId,
                    if (isAppHarBrEnabled) "1" else "0",
                    AbParameterBridge.appHarbrVoiceSwitch
                ),
                eventCallback
            )

            // If integrateRewarded returns null, the plain RewardAdListener stays in use.
            maxRewardedAd?.let { ad ->
                listener = AppHarbrManager.integrateRewarded(ad, listener, lifecycle, analyzeListener) ?: listener
            }
        }

        // 设置回调监听
        maxRewardedAd?.setListener(listener)

        // 设置广告收益监听！！
        maxRewardedAd?.setRevenueListener(
            MaxRevenueListener.create(
                AdType.REWARDED,
                placementId)
            { maxAd ->
                proxyListener.let { notifyAdRevenue(it, maxAd) }
            })

        // 加载广告
        maxRewardedAd?.loadAd()

        OpLogUtil.d("OPAdLog", "激励视频加载已启动: zoneId=$zoneId")
    }

    /**
     * Passing an empty zoneId selects the one-argument showAd, and any other value is passed as
     * the first argument of showAd.
     */
    override fun show(activity: Activity, zoneId: String) {

        OpLogUtil.d("OPAdLog", " maxAd:$maxRewardedAd")
        // This runs before the readiness check, so it fires even when nothing ends up on screen.
        notifyMaxShow()

        maxRewardedAd?.let {
            if (it.isReady) {
                when {
                    zoneId.isEmpty() -> {
                        it.showAd(activity)
                    }
                    else -> {
                        it.showAd(zoneId, activity)
                    }
                }
                OpLogUtil.d("OPAdLog", "激励视频正在展示: $placementId")
            } else {
                OpLogUtil.w("OPAdLog", "激励视频未准备好: $placementId")
                // When the instance is null, the run branch below only logs and the proxy listener
                // gets no callback.
                currentProxyListener?.onAdError(-1, "Interstitial not ready")
            }
        } ?: run {
            OpLogUtil.e("OPAdLog", "激励视频实例为空: $placementId")
        }

    }

    /**
     * The empty string sends the call down the showAd(activity) path above.
     */
    override fun show(activity: Activity) {
        show(activity, "")
    }

    override fun destroy() {
        retryHandler?.removeCallbacks(retryRunnable ?: return)
        retryRunnable = null
        retryAttempt = 0

        // Setting the field to null also makes a retry runnable that is still posted cancel
        // itself.
        maxRewardedAd?.destroy()
        maxRewardedAd = null
        currentProxyListener = null
        OpLogUtil.d("OPAdLog", "激励视频已销毁: $placementId")
        super.destroy()
    }

    /**
     * The result is MAX readiness combined with the AppHarbr verdict: for example, isReady true
     * with AppHarbr on and shouldNotShow true gives false and an intercept notice, while AppHarbr
     * off returns isReady unchanged.
     */
    override fun isAdReady(
        sendEvent: Boolean,
        position: String?,
        adShowId: String?
    ): Boolean {
        // The base call runs for its side effects, and its return value is ignored.
        super.isAdReady(sendEvent, position, adShowId)
        val ready = maxRewardedAd?.isReady ?: false
        val finalReady = if (ready && isAppHarBrEnabled) {
            maxRewardedAd?.let { ad ->
                val (shouldNotShow, reason) = AppHarbrManager.isRewardedShouldNotShow(ad)
                if (shouldNotShow) {
                    OpLogUtil.d("OPAdLog", "激励视频已准备好但不应该展示（被 AppHarbr 拦截或已上报）: $placementId")
                    notifyAdIntercept(currentProxyListener, ad, reason)
                    false
                } else {
                    true
                }
            } ?: true
        } else {
            ready
        }

        // The readiness event reports finalReady, not the raw MAX flag, so an ad blocked by
        // AppHarbr is reported as not ready.
        if (sendEvent) {
            currentProxyListener?.let { notifyAdReady(it, finalReady) }
            OpLogUtil.d("OPAdLog", "激励视频已准备好: $placementId, ready=$finalReady")
        }
        return finalReady
    }

    /**
     * 创建 MaxRewardedAd 监听器
     */
    private fun createMaxRewardedAdListener(
        zoneId: String,
        proxyListener: RewardVideoProxyListener
    ): MaxRewardedAdListener = RewardAdListener(this, proxyListener, zoneId)

    /**
     * 处理激励视频的自动缓存重试逻辑
     *
     * @param zoneId 广告位 ID
     */
    fun handleAutoCacheRetryForReward(zoneId: String) {
        // 检查是否开启了智能瀑布流
        if (isWaterfallEnabled) {
            OpLogUtil.d("OPAdLog", "智能瀑布流已开启，跳过自动缓存重试: zoneId=$zoneId")
            return
        }

        // 检测是否有外部请求
        if (com.game.opsdk.ad.cache.AdCacheManager.hasExternalRequest(
                zoneId,
                AdType.REWARDED
            )
        ) {
            OpLogUtil.d(
                "OPAdLog",
                "检测到外部请求，跳过自动缓存重试: zoneId=$zoneId"
            )
            // An outside request for the zone resets the backoff, so the next automatic retry
            // starts again at the shortest delay.
            retryAttempt = 0
            return
        }

        retryHandler?.removeCallbacks(retryRunnable ?: return)
        retryRunnable = null
        // Each scheduled retry raises the count, which sets the backoff delay.
        retryAttempt += 1
        // 指数退避：2^min(6, 重试次数) 秒
        val delay = TimeUnit.SECONDS.toMillis(2.0.pow(6.0.coerceAtMost(retryAttempt.toDouble())).toLong())

        OpLogUtil.d(
            "OPAdLog",
            "安排自动缓存重试: zoneId=$zoneId, 重试次数=$retryAttempt, 延迟=${delay}ms"
        )

        // The handler is created once on the main looper and reused for later retries.
        val handler = retryHandler ?: Handler(Looper.getMainLooper()).also { retryHandler = it }
        // The conditions are checked again when the runnable fires, because an outside request or
        // destroy may have happened during the delay; either case resets the count instead of
        // loading.
        retryRunnable = Runnable {
            if (com.game.opsdk.ad.cache.AdCacheManager.hasExternalRequest(
                    zoneId,
                    AdType.REWARDED
                )
            ) {
                OpLogUtil.d(
                    "OPAdLog",
                    "重试时检测到外部请求，取消重试: zoneId=$zoneId"
                )
                retryAttempt = 0
                return@Runnable
            }

            if (maxRewardedAd == null) {
                OpLogUtil.w(
                    "OPAdLog",
                    "广告实例已销毁，取消自动缓存重试: zoneId=$zoneId"
                )
                retryAttempt = 0
                return@Runnable
            }

            OpLogUtil.d(
                "OPAdLog",
                "开始自动缓存重试: zoneId=$zoneId, 重试次数=$retryAttempt"
            )
            maxRewardedAd?.loadAd()
        }
        handler.postDelayed(retryRunnable!!, delay)
    }
}
