/*
 * Loads and shows AppLovin MAX interstitials for one zone. It also wires MAX callbacks to a proxy
 * listener and schedules automatic re-caching after failures. loadInterstitial stores the
 * activity, proxy listener and zone, then builds a new MAX instance. It attaches the base
 * listener, wrapped by AppHarbr when that is enabled, and a revenue listener, then starts the
 * load. isAdReady and show read that same instance and the stored proxy listener. The retry path
 * uses a main-thread Handler with exponential backoff, reloading the stored instance. destroy
 * cancels any pending retry and releases the instance and listener.
 */
package com.game.opsdk.ad.provider.max

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.ad.AppHarbrEventParams
import com.applovin.mediation.MaxAdListener
import com.game.opsdk.ad.appharbr.AppHarbrManager
import com.game.opsdk.ad.base.BaseInterstitialAd
import com.game.opsdk.ad.cache.AdCacheManager
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.model.OPAdData
import com.game.opsdk.ad.proxy.InterstitialProxyListener
import com.game.opsdk.core.contract.AbParameterBridge
import com.game.opsdk.utils.log.OpLogUtil
import ad.analytics.data.MaxInterstitialAdListener
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import lifecycle.ActivityLifecycleResolver

/**
 * AppLovin MAX 插屏广告实现
 */
class MaxInterstitialAd : BaseInterstitialAd() {

    /**
     * Proxy from the latest loadInterstitial call. isAdReady and show use it to report ready,
     * intercept and error events; destroy clears it.
     */
    private var currentProxyListener: InterstitialProxyListener? = null

    public var maxInterstitialAd: com.applovin.mediation.ads.MaxInterstitialAd? = null

    /**
     * Each call replaces the stored activity, listener and zone and builds a new MAX instance. The
     * old instance is destroyed before the new one is created.
     */
    override fun loadInterstitial(activity: Activity, adData: OPAdData, zoneIde: String, proxyListener: InterstitialProxyListener) {
        // 保存必要信息
        this.activity = activity
        this.currentProxyListener = proxyListener
        this.zoneId = zoneIde
        this.activityRef = WeakReference(activity)
        proxyListener.setAdData(adData)
        proxyListener.setAdZoneId(zoneId)

        OpLogUtil.d("OPAdLog", "开始加载插屏广告: zoneId=$zoneId, positionId=$placementId")

        // 标记外部请求
        AdCacheManager.markExternalRequest(zoneId, AdType.INTERSTITIAL)

        // 检查 SDK 是否已初始化
        if (!MaxAdSDK.isInitialized()) {
            // The external-request mark is set before this check, so even a load that fails here
            // counts as an external request for handleAutoCacheRetryForInterstitial.
            OpLogUtil.e("OPAdLog", "MaxAdSDK 未初始化")
            notifyAdError(proxyListener, -1, "MaxAdSDK not initialized")
            return
        }

        // Only sent once the SDK is initialized; the early return above skips it.
        notifyPlatformAdStart(proxyListener, null, 2)

        OpLogUtil.d("MaxInterstitialAd", "加载插屏广告: zoneId=$zoneId, AppHarbr开关: ${getIsAppHarBrEnabled()}")

        // 创建广告实例
        maxInterstitialAd?.destroy()
        maxInterstitialAd = com.applovin.mediation.ads.MaxInterstitialAd(zoneId)

        // 瀑布流模式下关闭 MAX 自身的自动重试
        if (isWaterfallEnabled) {
            maxInterstitialAd?.setExtraParameter("disable_auto_retries", "true")
        }

        // 设置广告监听器
        val maxListener = createMaxInterstitialAdListener(zoneId, proxyListener, activity)
        // With AppHarbr enabled, MAX gets the listener returned by integrateInterstitial, which
        // wraps the base listener; otherwise it gets the base listener itself.
        maxListener.let { listener ->
            val interstitialAd = maxInterstitialAd
            // maxInterstitialAd is a mutable nullable property, so it is copied to a local before
            // use.
            if (interstitialAd != null) {
                // 获取 Activity 的生命周期
                val lifecycle = ActivityLifecycleResolver.lifecycleOf(activity)
                // 如果启用了 AppHarbr，使用集成方法
                if (getIsAppHarBrEnabled()) {
                    // 创建默认回调
                    val callback = AppHarbrManager.createDefaultCallback(
                        adType = AdType.INTERSTITIAL,
                        adUnitId = zoneId,
                        { requestNewAd: Boolean ->
                            OpLogUtil.d("OPAdLog", "AppHarbr 已拦截，是否加载新广告: $requestNewAd")
                        }
                    )

                    // 创建分析监听器
                    val analyzeListener = AppHarbrManager.createAnalyzeListener(
                        adType = AdType.INTERSTITIAL,
                        adUnitId = zoneId,
                        eventParams = AppHarbrEventParams(
                            natAdUnitId = adData.adUnitId,
                            appharbrMaterialSwitch = if (isAppHarBrEnabled) "1" else "0",
                            appharbrVoiceSwitch = AbParameterBridge.appHarbrVoiceSwitch,
                        ),
                        callback = callback
                    )

                    // 使用集成方法，传入分析监听器
                    val finalListener = AppHarbrManager.integrateInterstitial(
                        interstitialAd = interstitialAd,
                        baseListener = listener,
                        lifecycle = lifecycle,
                        analyzeListener = analyzeListener
                    )
                    interstitialAd.setListener(finalListener)
                } else {
                    // 未启用 AppHarbr，直接使用原始监听器
                    interstitialAd.setListener(listener)
                }
            }
        }

        // 设置收益监听器
        val revenueListener = MaxRevenueListener.create(
            adType = AdType.INTERSTITIAL,
            outerAdUnitId = placementId
        ) { ad ->
            notifyAdRevenue(proxyListener, ad)
        }
        // Revenue is passed as placementId, so MaxRevenueListener caches eCPM under placementId
        // rather than zoneId. It runs its reporting first, then calls notifyAdRevenue.
        maxInterstitialAd?.setRevenueListener(revenueListener)

        // 开始加载
        maxInterstitialAd?.loadAd()

        OpLogUtil.d("OPAdLog", "插屏广告加载已启动: zoneId=$zoneId")
    }

    /**
     * An ad counts as ready only when MAX reports it ready and, with AppHarbr enabled, AppHarbr
     * does not flag it. A flagged ad fires an intercept notification even when sendEvent is false.
     */
    override fun isAdReady(
        sendEvent: Boolean,
        position: String?,
        adShowId: String?
    ): Boolean {
        super.isAdReady(sendEvent, position, adShowId)
        var ready = maxInterstitialAd?.isReady ?: false

        // 如果广告已准备好，再通过 AppHarbr 检查是否应该展示
        val interstitialAd = maxInterstitialAd
        if (ready && interstitialAd != null && getIsAppHarBrEnabled()) {
            // 检查广告是否应该展示（已上报或被拦截）
            val (shouldNotShow, creativeIdentifier) = AppHarbrManager.isInterstitialShouldNotShow(interstitialAd)

            if (shouldNotShow) {
                // 广告已准备好但不应该展示，标记为未准备好
                ready = false
                OpLogUtil.d("OPAdLog", "插屏广告已准备好但不应该展示（被 AppHarbr 拦截或已上报）: $placementId")
                // 通知广告拦截事件
                notifyAdIntercept(currentProxyListener, interstitialAd, creativeIdentifier)
            }
        }

        // 通知广告就绪状态
        if (sendEvent) {
            val listener = currentProxyListener
            // With no stored proxy, for example after destroy, no ready event is sent, although
            // the log below still runs.
            if (listener != null) {
                notifyAdReady(listener, ready)
            }
            OpLogUtil.d("OPAdLog", "插屏广告上报已就绪事件: $placementId, ready=$ready")
        }

        OpLogUtil.d("OPAdLog", "插屏 isAdReady: $placementId, ready=$ready")

        return ready
    }

    /**
     * Schedules a delayed reload of the current instance. It is skipped in waterfall mode or while
     * an external request is marked for the zone.
     */
    fun handleAutoCacheRetryForInterstitial(zoneId: String) {
        // 插屏广告：检查是否启用了智能瀑布流模式
        val isWaterfallEnabled = this.isWaterfallEnabled
        if (isWaterfallEnabled) {
            // 智能瀑布流模式已启用，跳过自动缓存重试
            OpLogUtil.d("OPAdLog", "智能瀑布流已开启，跳过自动缓存重试: zoneId=$zoneId")
            return
        }

        // 智能瀑布流未启用，使用自动缓存重试机制

        // 检查是否有外部请求，如果有则跳过重试
        if (AdCacheManager.hasExternalRequest(zoneId, AdType.INTERSTITIAL)) {
            OpLogUtil.d("OPAdLog", "检测到外部请求，跳过自动缓存重试: zoneId=$zoneId")
            // Resetting the counter makes the next scheduled retry start again from the shortest
            // delay.
            retryAttempt = 0
            return
        }

        // 取消之前的重试任务；已有 Handler 但没有重试任务时直接返回
        retryHandler?.let { handler ->
            val runnable = retryRunnable ?: return
            handler.removeCallbacks(runnable)
        }
        retryRunnable = null

        // 增加重试次数
        retryAttempt++

        // 计算重试延迟
        val retryDelay = TimeUnit.SECONDS.toMillis(
            2.0.pow(6.0.coerceAtMost(retryAttempt.toDouble())).toLong()
        )

        // The delay is 2^min(attempt, 6) seconds. Attempt 1 gives 2000 ms, attempt 4 gives 16000
        // ms, and attempt 7 or later is capped at 64000 ms.
        OpLogUtil.d("OPAdLog", "安排自动缓存重试: zoneId=$zoneId, 重试次数=$retryAttempt, 延迟=${retryDelay}ms")

        // 确保 retryHandler 已初始化
        if (retryHandler == null) {
            // The main looper makes the runnable, and so loadAd, run on the UI thread.
            retryHandler = Handler(Looper.getMainLooper())
        }

        // 创建重试任务
        retryRunnable = Runnable {
            // 再次检查是否有外部请求
            if (AdCacheManager.hasExternalRequest(zoneId, AdType.INTERSTITIAL)) {
                // The zone is checked again when the task fires, because an external request may
                // have been marked during the delay.
                OpLogUtil.d("OPAdLog", "重试时检测到外部请求，取消重试: zoneId=$zoneId")
                retryAttempt = 0
                return@Runnable
            }

            // 检查广告实例是否已销毁
            val maxInterstitialAd = maxInterstitialAd
            if (maxInterstitialAd == null) {
                OpLogUtil.w("OPAdLog", "广告实例已销毁，取消自动缓存重试: zoneId=$zoneId")
                retryAttempt = 0
                return@Runnable
            }

            // 重新加载广告
            OpLogUtil.d("OPAdLog", "开始自动缓存重试: zoneId=$zoneId, 重试次数=$retryAttempt")
            // The listeners attached in loadInterstitial are still set, so this reload reports
            // through them.
            maxInterstitialAd.loadAd()
        }

        // 延迟执行重试
        retryHandler?.postDelayed(retryRunnable!!, retryDelay)
    }

    /**
     * Cancels any pending retry, resets the counter, destroys the MAX instance and drops the proxy
     * before the base class cleans up.
     */
    override fun destroy() {
        // 取消重试任务；已有 Handler 但没有重试任务时直接返回
        retryHandler?.let { handler ->
            val runnable = retryRunnable ?: return
            handler.removeCallbacks(runnable)
        }
        retryRunnable = null
        retryAttempt = 0
        // 销毁广告实例
        maxInterstitialAd?.destroy()
        // After this, show reports a null instance, isAdReady returns false, and a retry task that
        // still fires stops without loading.
        maxInterstitialAd = null

        // 清空回调引用
        currentProxyListener = null

        OpLogUtil.d("OPAdLog", "插屏广告已销毁: $placementId")

        // 调用父类销毁方法
        super.destroy()
    }

    /**
     * 创建插屏广告监听器
     *
     * 复用 MaxInterstitialAdListener 实现所有回调方法。
     */
    private fun createMaxInterstitialAdListener(
        zoneId: String,
        proxyListener: InterstitialProxyListener,
        activity: Activity
    ): MaxAdListener {
        // Passing this lets the listener's callbacks reach this object's state and methods.
        return MaxInterstitialAdListener(
            interstitialAd = this,
            proxyListener = proxyListener,
            zoneId = zoneId
        )
    }

    override fun show(activity: Activity, zoneId: String) {
        val interstitialAd = maxInterstitialAd
        if (interstitialAd != null) {
            if (interstitialAd.isReady) {
                // An empty zoneId calls the one-argument showAd; a non-empty value is passed to
                // MAX as the placement argument.
                if (zoneId.isEmpty()) {
                    interstitialAd.showAd(activity)
                } else {
                    interstitialAd.showAd(zoneId, activity)
                }
                OpLogUtil.d("OPAdLog", "插屏广告正在展示: $placementId")
                return
            } else {
                OpLogUtil.w("OPAdLog", "插屏广告未准备好: $placementId")
                val listener = currentProxyListener
                if (listener != null) {
                    // A not-ready ad with a proxy gets exactly one error callback. Without a
                    // proxy, control falls through to the null-instance log and no callback is
                    // made.
                    listener.onAdError(-1, "Interstitial not ready")
                    return
                }
                // 没有监听器时继续走实例为空的处理
            }
        }
        OpLogUtil.e("OPAdLog", "插屏广告实例为空: $placementId")
        val listener = currentProxyListener
        if (listener != null) {
            listener.onAdError(-1, "Interstitial instance is null")
        }
    }

    /**
     * Delegates with an empty string, which selects showAd(activity).
     */
    override fun show(activity: Activity) {
        show(activity, "")
    }
}
