/*
 * Builds a MAX anchored adaptive banner, places it in a caller-supplied container and loads it,
 * reporting events through a BannerProxyListener. loadBanner stores the activity, container,
 * listener and zone on inherited fields and fails with code -1 unless MaxAdSDK's init callback has
 * run. Otherwise it creates the MaxAdView and attaches the event listener, an optional AppHarbr
 * wrapper and a revenue listener. It then adds the view to the container and starts the load. show
 * and the auto-refresh methods act on that view, and destroy tears it down and clears the
 * references, after which they do nothing until the next loadBanner.
 */
package com.game.opsdk.ad.provider.max

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.game.opsdk.ad.appharbr.AppHarbrManager
import com.game.opsdk.ad.base.BaseBannerAd
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.proxy.BannerProxyListener
import com.game.opsdk.core.contract.AbParameterBridge
import com.game.opsdk.utils.log.OpLogUtil

import ad.analytics.data.MaxBannerAdListener

import app.ad.AppHarbrEventParams

import lifecycle.ActivityLifecycleResolver

/**
 * 横幅广告实现类
 * 使用 MAX MaxAdView 加载横幅广告
 */
class MaxBannerAd : BaseBannerAd() {


    /**
     * Null until loadBanner creates the view, and null again after destroy.
     */
    private var maxAdView: MaxAdView? = null
    /**
     * Kept so that show and destroy notify the same listener that loadBanner received.
     */
    private var currentProxyListener: BannerProxyListener? = null


    override fun loadBanner(activity: Activity, zoneAdId: String, container: ViewGroup, proxyListener: BannerProxyListener) {
        // 存储底层实现使用的参数
        this.activity = activity
        this.bannerContainer = container
        this.currentProxyListener = proxyListener
        this.zoneId = zoneAdId
        // Set before the SDK check, so the listener already has the ad data and zone when an
        // immediate failure is reported.
        proxyListener.setAdData(adData)
        proxyListener.setAdZoneId(zoneAdId)

        OpLogUtil.d("OPAdLog", "开始加载横幅广告: zoneId=$zoneId, positionId=${ placementId }")

        // Checks for a completed start, not a submitted one, so a load made while the start is
        // pending fails instead of waiting.
        if (!MaxAdSDK.isInitialized()) {
            OpLogUtil.e("OPAdLog", "MaxAdSDK 未初始化")
            notifyAdError(proxyListener, -1, "MaxAdSDK not initialized")
            return
        }

        notifyPlatformAdStart(proxyListener, null, 2)

        OpLogUtil.d("OPAdLog", "开始创建横幅广告视图: zoneId=${zoneId}, AppHarbr开关: ${getIsAppHarBrEnabled()}")
        
        //  使用自适应尺寸（推荐）
        val adFormat = MaxAdFormat.BANNER
        
        // 使用自适应尺寸获取高度
        val adaptiveSize = adFormat.getAdaptiveSize(activity)
        // The adaptive height in dp is converted to pixels, while the width stays MATCH_PARENT,
        // which is why the log shows -1; for example, 50 dp at density 3 gives 150 px.
        val heightPx = AppLovinSdkUtils.dpToPx(activity, adaptiveSize.height)
        
        OpLogUtil.d("OPAdLog", "横幅广告尺寸: -1 x $heightPx")

        // 创建配置
        val config = MaxAdViewConfiguration.builder()
            .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
            .build()

        // 创建横幅广告视图
        maxAdView = MaxAdView(zoneId, config)
        
        // 设置布局参数
        maxAdView?.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            heightPx
        )
        
        // 设置背景色
        maxAdView?.setBackgroundColor(Color.TRANSPARENT)

        // 创建并设置监听器（使用 MaxBannerAdListener）
        val adListener = createMaxAdListener(zoneId, proxyListener)
        // The listener gets this banner and the proxy listener, so SDK view callbacks reach the
        // proxy.
        maxAdView?.setListener(adListener)

        // 获取 Activity 的 Lifecycle
        val lifecycle = ActivityLifecycleResolver.lifecycleOf(activity)
        
        // AppHarbr 集成
        if (getIsAppHarBrEnabled()) {
            val appHarbrManager = AppHarbrManager
            // The callback only logs whether a new ad is allowed after AppHarbr blocks one; it
            // does not reload anything.
            val defaultCallback = appHarbrManager.createDefaultCallback(
                AdType.BANNER,
                zoneId,
                { isNewAdAllowed: Boolean ->
                    OpLogUtil.d("OPAdLog", "AppHarbr 已拦截，是否加载新广告: $isNewAdAllowed")
                }
            )

            // The first argument is null when adData is null, and the flag is passed as the string
            // "1" or "0".
            val params = AppHarbrEventParams(
                adData?.adUnitId,
                if (isAppHarBrEnabled) "1" else "0",
                AbParameterBridge.appHarbrVoiceSwitch
            )

            val eventListener = appHarbrManager.createAnalyzeListener(
                AdType.BANNER,
                zoneId,
                params,
                defaultCallback
            )

            // The view is wrapped before loadAd is called, so the wrapper is in place for the
            // first load.
            maxAdView?.let {
                appHarbrManager.integrateBanner(
                    it,
                    lifecycle,
                    eventListener
                )
            }
        }
        // 收益监听器
        maxAdView?.setRevenueListener(
            MaxRevenueListener.create(
                AdType.BANNER,placementId){
                // Each revenue event goes to the proxyListener captured at load time, not to
                // currentProxyListener.
                currentAd-> notifyAdRevenue(proxyListener,currentAd)
            }
        )

        // 添加到容器并加载
        maxAdView?.let { container.addView(it) }
        // The view is attached to the container before loadAd, so the ad renders into a view that
        // is already in the hierarchy.
        maxAdView?.loadAd()
        
        OpLogUtil.d("OPAdLog", "横幅广告加载已启动: zoneId=$zoneId")
    }

    /**
     * 创建 MaxBannerAdListener
     */
    private fun createMaxAdListener(zoneId: String, proxyListener: BannerProxyListener): MaxAdViewAdListener {
        return MaxBannerAdListener(zoneId, this, proxyListener)
    }

    fun getAdView(): View? {
        return maxAdView
    }

    /**
     * 显示广告
     */
    override fun show() {
        // Only sends the show notification; the view was already attached during loadBanner.
        maxAdView ?: return
        notifyAdShow(currentProxyListener)
    }

    /**
     * 启动 Banner 自动刷新
     */
    override fun startAutoRefresh() {

        maxAdView?.apply {
            startAutoRefresh()
            OpLogUtil.d("MaxBannerAd", "Banner auto refresh started: $placementId")
        }
    }

    override fun stopAutoRefresh() {
            maxAdView?.apply {
            // The extra parameter is set on the view just before stopAutoRefresh is called.
            setExtraParameter("allow_pause_auto_refresh_immediately", "true")
            stopAutoRefresh()
            OpLogUtil.d("OPAdLog", "横幅广告自动刷新已停止: ${placementId}")
        }
    }

    /**
     * 销毁广告
     */
    override fun destroy() {
        //  停止自动刷新并通知广告关闭
        stopAutoRefresh()
        // Sent before currentProxyListener is cleared below, because afterwards there would be no
        // listener to notify.
        notifyAdClose(currentProxyListener)

        // 1. 从容器中移除广告视图
        maxAdView?.let { adView ->
            (adView.parent as? ViewGroup)?.removeView(adView)
            OpLogUtil.d("OPAdLog", "已从容器中移除横幅广告视图: ${placementId}")
        }

        // Any children still left in the stored container are cleared as well.
        bannerContainer?.let { container ->
            if (container.childCount != 0) {
                OpLogUtil.d("OPAdLog", "已banner清空容器")
                container.removeAllViews()
            }
        }
        // 2.  destroy 底层广告
        maxAdView?.destroy()
        // Nulling the view after destroying it turns show and the refresh methods into no-ops.
        maxAdView = null

        // 3. 清空所有引用
        currentProxyListener = null
        bannerContainer = null
        this.resetState()

        OpLogUtil.d("OPAdLog", "横幅广告已销毁: ${placementId}")
    }
}
