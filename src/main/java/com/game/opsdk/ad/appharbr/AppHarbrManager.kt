/*
 * Wraps the AppHarbr SDK for MAX banner, interstitial and rewarded ads: it attaches monitoring to
 * an ad and later reads back the SDK's verdict for it. A caller first checks shouldEnableAppHarbr
 * and builds a listener with createAnalyzeListener. It then passes that listener to an integrate
 * method and installs the listener that method returns in place of its own. Before showing, it
 * queries the state through the blocked, should-not-show or state methods. Every AppHarbr call is
 * inside a try, so an exception is logged and becomes a neutral result (the original listener,
 * false or "-1") instead of propagating. The object holds no state.
 */
package com.game.opsdk.ad.appharbr

import android.view.View
import androidx.lifecycle.Lifecycle
import app.ad.AdEventHolder
import ads.AppHarbrCallback
import app.ad.AppHarbrEventParams
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.AdStateResult
import com.appharbr.sdk.engine.AppHarbr
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.game.opsdk.ad.config.AdConfig
import com.game.opsdk.ad.core.AdRequest
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.utils.log.OpLogUtil

/**
 * AppHarbr 广告屏蔽检测管理器
 * 负责 AppHarbr 的创建、配置和事件监听
 */
object AppHarbrManager {
    /**
     * 创建 AppHarbr 分析监听器
     *
     * @param adType 广告类型
     * @param adUnitId 广告单元 ID
     * @param eventParams AppHarbr 事件参数（可选）
     * @param callback AppHarbrCallback 回调（可选）
     * @return AppHarbr 分析监听器
     */
    fun createAnalyzeListener(
        adType: AdType,
        adUnitId: String,
        eventParams: AppHarbrEventParams? = null,
        callback: AppHarbrCallback? = null
    ): AppHarBrAnalyzeListener {
        // The returned listener is the analyzeListener that the integrate methods take, so it
        // reports under the adType and adUnitId given here.
        return AppHarBrAnalyzeListener(
            adType = adType,
            adUnitId = adUnitId,
            eventParams = eventParams,
            callback = callback
        )
    }

    /**
     * 创建默认的 AdEventHolder 回调
     *
     * @param adType 广告类型
     * @param adUnitId 广告单元 ID
     * @param onBlocked 被拦截回调
     * @param onIncident 事件通知回调
     * @param onAnalyzed 监控分析完成回调
     * @return AdEventHolder 实例
     */
    fun createDefaultCallback(
        adType: AdType,
        adUnitId: String,
        onBlocked: ((shouldLoadNewAd: Boolean) -> Unit)? = null,
        onIncident: (() -> Unit)? = null,
        onAnalyzed: (() -> Unit)? = null
    ): AppHarbrCallback {
        // Arguments are passed by position, so their order has to match AdEventHolder's
        // constructor. Any of the three lambdas may be null.
        return AdEventHolder(
            adType,
            adUnitId,
            onBlocked,
            onIncident,
            onAnalyzed
        )
    }

    /**
     * 获取 AppHarbr 状态（激励视频）
     *
     * @param rewardedAd 激励视频广告实例
     * @return AppHarbr 状态序号，失败时为 "-1"
     */
    fun getMaxRewardedAppHarBrState(rewardedAd: MaxRewardedAd?): String {
        try {
            OpLogUtil.d("OPAdLog", "获取 AppHarbr 状态")
            // A null ad returns "-1" before the SDK is called, the same value used on an
            // exception, so callers cannot tell the two cases apart.
            if (rewardedAd == null) return "-1"
            val rewardedResult = AppHarbr.getRewardedResult(rewardedAd)
            val state = rewardedResult.adStateResult
            OpLogUtil.d("OPAdLog", "AppHarbr 状态：${state.name}")
            // The state is returned as its enum ordinal in text, so the value depends on the
            // declaration order of AdStateResult; the first constant becomes "0".
            return state.ordinal.toString()
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "检查 AppHarbr 结果失败（激励视频）", e)
            return "-1"
        }
    }

    /**
     * 检查 AppHarbr 结果（插屏广告）
     *
     * @param interstitialAd 插屏广告实例
     * @return 是否被屏蔽
     */
    fun isInterstitialBlocked(interstitialAd: MaxInterstitialAd): Boolean {
        try {
            val interstitialResult = AppHarbr.getInterstitialResult(interstitialAd)
            val state = interstitialResult.adStateResult
            // Only BLOCKED counts here, so a REPORTED ad passes, unlike in
            // isInterstitialShouldNotShow. A failed check returns false, which never stops the ad
            // from showing.
            return state == AdStateResult.BLOCKED
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "检查 AppHarbr 结果失败（插屏广告）", e)
            return false
        }
    }

    /**
     * 检查是否应该屏蔽展示（插屏广告）
     *
     * @param interstitialAd 插屏广告实例
     * @return Pair(是否屏蔽, 状态码)
     */
    fun isInterstitialShouldNotShow(interstitialAd: MaxInterstitialAd): Pair<Boolean, String> {
        try {
            val interstitialResult = AppHarbr.getInterstitialResult(interstitialAd)
            val state = interstitialResult.adStateResult
            // BLOCKED and REPORTED both withhold the ad. The second element carries the ordinal
            // for reporting. On failure the result is (false, "-1"), so an error never blocks
            // showing.
            val shouldBlock = state == AdStateResult.BLOCKED || state == AdStateResult.REPORTED
            return Pair(shouldBlock, state.ordinal.toString())
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "检查 AppHarbr 结果失败（插屏广告）", e)
            return Pair(false, "-1")
        }
    }
    /**
     * 检查 AppHarbr 结果（激励视频）
     *
     * @param rewardedAd 激励视频广告实例
     * @return 是否被屏蔽
     */
    fun isRewardedBlocked(rewardedAd: MaxRewardedAd): Boolean {
        try {
            val rewardedResult = AppHarbr.getRewardedResult(rewardedAd)
            val state = rewardedResult.adStateResult
            // Like the interstitial check, only BLOCKED counts, and an exception yields false.
            return state == AdStateResult.BLOCKED
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "检查 AppHarbr 结果失败（激励视频）", e)
            return false
        }
    }

    /**
     * 检查是否应该屏蔽展示（激励视频）
     *
     * @param rewardedAd 激励视频广告实例
     * @return Pair(是否屏蔽, 状态码)
     */
    fun isRewardedShouldNotShow(rewardedAd: MaxRewardedAd): Pair<Boolean, String> {
        try {
            val rewardedResult = AppHarbr.getRewardedResult(rewardedAd)
            val state = rewardedResult.adStateResult
            // Rewarded twin of isInterstitialShouldNotShow: BLOCKED or REPORTED withholds the ad,
            // and failure gives (false, "-1").
            val shouldBlock = state == AdStateResult.BLOCKED || state == AdStateResult.REPORTED
            return Pair(shouldBlock, state.ordinal.toString())
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "检查 AppHarbr 结果失败（激励视频）", e)
            return Pair(false, "-1")
        }
    }

    /**
     * 集成 AppHarbr 到横幅广告
     *
     * @param bannerView 横幅广告 View
     * @param lifecycle 生命周期
     * @param analyzeListener 分析监听器
     */
    fun integrateBanner(
        bannerView: View,
        lifecycle: Lifecycle?,
        analyzeListener: AppHarBrAnalyzeListener
    ) {
        try {
            // lifecycle may be null. Nothing is returned, so a failure here only leaves the banner
            // unmonitored while it still shows normally.
            AppHarbr.addBannerView(AdSdk.MAX, bannerView, lifecycle, analyzeListener)
            OpLogUtil.d("OPAdLog", "AppHarbr 监控已启用（横幅广告）")
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "集成 AppHarbr 失败（横幅广告）", e)
        }
    }

    /**
     * 集成 AppHarbr 到插屏广告
     *
     * @param interstitialAd 插屏广告实例
     * @param baseListener 广告监听器
     * @param lifecycle 生命周期
     * @param analyzeListener 分析监听器
     * @return MaxAdListener 返回包装后的监听器，如果 AppHarbr 失败则返回原始监听器
     */
    fun integrateInterstitial(
        interstitialAd: MaxInterstitialAd,
        baseListener: MaxAdListener,
        lifecycle: Lifecycle?,
        analyzeListener: AppHarBrAnalyzeListener
    ): MaxAdListener {
        return try {
            // The SDK hands back a listener built around baseListener, and callers use it as the
            // ad's listener.
            val finalAdListener = AppHarbr.addInterstitial(
                AdSdk.MAX,
                interstitialAd,
                baseListener,
                lifecycle,
                analyzeListener
            )
            OpLogUtil.d("OPAdLog", "AppHarbr 监控已启用（插屏广告）")
            // When the SDK returns null, the original listener is used, so the caller always gets
            // a usable listener.
            finalAdListener ?: baseListener
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "集成 AppHarbr 失败（插屏广告）", e)
            baseListener
        }
    }

    /**
     * 集成 AppHarbr 到激励视频广告
     *
     * @param rewardedAd 激励视频广告实例
     * @param baseListener 广告监听器
     * @param lifecycle 生命周期
     * @param analyzeListener 分析监听器
     * @return MaxRewardedAdListener 返回包装后的监听器，如果 AppHarbr 失败则返回原始监听器
     */
    fun integrateRewarded(
        rewardedAd: MaxRewardedAd,
        baseListener: MaxRewardedAdListener,
        lifecycle: Lifecycle?,
        analyzeListener: AppHarBrAnalyzeListener
    ): MaxRewardedAdListener {
        return try {
            // Same pattern as the interstitial path: an exception returns baseListener unchanged,
            // so the ad still works without monitoring.
            val finalAdListener = AppHarbr.addRewardedAd(
                AdSdk.MAX,
                rewardedAd,
                baseListener,
                lifecycle,
                analyzeListener
            )
            OpLogUtil.d("OPAdLog", "AppHarbr 监控已启用（激励视频）")
            finalAdListener
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "集成 AppHarbr 失败（激励视频）", e)
            baseListener
        }
    }

    /**
     * 检查两个条件，决定是否启用 AppHarbr
     *
     * @param request 广告请求参数
     * @param config 广告配置信息
     * @return 是否应该启用 AppHarbr
     */
    fun shouldEnableAppHarbr(
        request: AdRequest,
        config: AdConfig
    ): Boolean {
        // Request extras take precedence. The config is consulted only when extras are absent or
        // hold no non-null value for the key. Examples: 1, 1.0 and 1.9 all pass (toInt truncates
        // to 1), and "1" passes. " 1" and "true" fail because toIntOrNull gives null, and any
        // other type fails.
        val appharbrMaterialSwitch = request.extras?.get("appharbr_material_switch")
            ?: config.customConfig?.get("appharbr_material_switch")

        // 支持数字或可解析为整数的字符串，值为 1 时启用
        return when (appharbrMaterialSwitch) {
            is Number -> appharbrMaterialSwitch.toInt() == 1
            is String -> appharbrMaterialSwitch.toIntOrNull() == 1
            else -> false
        }
    }

    /**
     * Interstitial counterpart of getMaxRewardedAppHarBrState: a null ad or an exception gives
     * "-1", otherwise the state ordinal as text, without logging the state name.
     */
    fun getMaxInterstitialAppHarBrState(rewardedAd: MaxInterstitialAd?): String {
        try {
            if (rewardedAd == null) return "-1"
            val rewardedResult = AppHarbr.getInterstitialResult(rewardedAd)
            val state = rewardedResult.adStateResult
            return state.ordinal.toString()
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "检查 AppHarbr 结果失败（插屏）", e)
            return "-1"
        }
    }
}
