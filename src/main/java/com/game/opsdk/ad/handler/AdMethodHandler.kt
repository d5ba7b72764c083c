/*
 * Turns string-named calls from a host layer into ad operations on OpAdSdk, and returns each
 * result as a small map such as success, isReady or adShowId. handle picks a private handler by
 * method name. Most handlers first take the current Activity from AdLifecycleManager, then read
 * optional String params (placementId, position, adShowId) with safe casts, so a value of the
 * wrong type becomes null instead of throwing. Banner calls share the bannerViews map: loadBanner
 * adds a FrameLayout to the activity's content view and stores it under a resolved key, and
 * closeBanner resolves the same key to remove it. Asynchronous load results go only to the logging
 * callbacks in the companion, so a returned success means the request was issued.
 */
package com.game.opsdk.ad.handler

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.game.opsdk.ad.OpAdSdk
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.manager.AdLifecycleManager
import com.game.opsdk.ad.manager.AdManager
import com.game.opsdk.core.api.MethodHandler
import com.game.opsdk.utils.log.OpLogUtil
import kotlin.system.exitProcess

/**
 * 广告方法处理器
 * 处理广告相关的方法调用
 */
class AdMethodHandler : MethodHandler {
    
    /**
     * These callbacks only write to the log. No asynchronous load or show result reaches the map
     * that handle returns.
     */
    companion object {
        /**
         * 加载并展示插屏广告的回调
         */
        private fun onInterstitialLoadAndShow(success: Boolean) {
            OpLogUtil.d("OPAdLog", "插屏广告加载并展示结果: $success")
        }
        
        /**
         * 加载激励视频的回调
         */
        private fun onRewardedLoad(success: Boolean) {
            OpLogUtil.d("OPAdLog", "激励视频加载结果: $success")
        }
        
        /**
         * 加载并展示激励视频的回调
         */
        private fun onRewardedLoadAndShow(success: Boolean) {
            OpLogUtil.d("OPAdLog", "激励视频加载并展示结果: $success")
        }
        
        /**
         * 加载横幅广告的回调
         */
        private fun onBannerLoaded(adUnitId: String?, isTop: Boolean, success: Boolean) {
            OpLogUtil.d("OPAdLog", "横幅广告加载结果: $success, adUnitId: $adUnitId, isTop: $isTop")
        }
    }
    
    // 存储横幅广告容器：key 为广告位 ID, value 为容器
    private val bannerViews = mutableMapOf<String, ViewGroup>()
    
    override fun getModuleName(): String = "ad"
    
    /**
     * Each name here has to match a branch string in handle exactly. A name that is listed but has
     * no branch falls into handle's else branch and returns success=false with an unknown-method
     * error.
     */
    override fun getSupportedMethods(): List<String> {
        return listOf(
            // 加载广告
            "loadRewardedAd",
            "loadInterstitialAd",
            "loadBannerAd",
            // 展示广告
            "showRewardedAd",
            "showInterstitialAd",
            "showBannerAd",
            "closeBannerAd",
            // 加载并展示
            "loadAndShowRewardedAd",
            "loadAndShowInterstitialAd",
            "loadAndShowBannerAd",
            // 检查准备状态
            "isRewardedAdReady",
            "isInterstitialAdReady",
            "isBannerAdReady",
            // 其他方法
            "destroy",
            "getAdShowId",
            "setSessionId",
            "showMaxDebuggerDialog",
            "setChannelName",
            "isPrivacyOptionsRequired",
            "presentPrivacyOptionsForm",
            "trackAxonAndBiEvent",
            "processIntent",
            "presentPrivacyUpdateForm",
            "getCanLoadAd",
            "getAdAccumulatedRevenue",
            "hasBrazilConsentBeenAsked",
            "userBrazilConsentResult",
            "exitAppProcess",
            "getAdAccumulatedRevenue",
        )
    }
    
    fun setContext(context: Application) {
    }
    
    /**
     * Dispatches by exact name. showBannerAd and loadAndShowBannerAd both go to loadBanner, so
     * they behave the same. An unknown name, or any Exception thrown by a handler or by OpAdSdk,
     * yields {success=false, error} and never propagates, so callers have to check the map instead
     * of catching. The shape of the map depends on the method: most return success, the ready
     * checks return isReady, and getters return a single named value.
     */
    override fun handle(method: String, params: Map<String, Any?>?): Any? {
        return try {
            when (method) {
                "loadRewardedAd" -> loadRewarded(params)
                "loadInterstitialAd" -> loadInterstitial(params)
                "loadBannerAd" -> loadBanner(params)
                "showRewardedAd" -> showRewarded(params)
                "showInterstitialAd" -> showInterstitial(params)
                "showBannerAd" -> loadBanner(params) // showBannerAd 内部调用 loadBanner 来展示
                "closeBannerAd" -> closeBanner(params)
                "loadAndShowRewardedAd" -> loadAndShowRewarded(params)
                "loadAndShowInterstitialAd" -> loadAndShowInterstitial(params)
                "loadAndShowBannerAd" -> loadBanner(params) // loadAndShowBannerAd 内部调用 loadBanner 来同时加载和展示
                "isRewardedAdReady" -> checkRewardedReady(params)
                "isInterstitialAdReady" -> checkInterstitialReady(params)
                "isBannerAdReady" -> checkBannerReady(params)
                "destroy" -> {
                    OpAdSdk.destroy()
                    mapOf("success" to true)
                }
                "getAdShowId" -> {
                    // adShowId is read only after isInitialized() returns true. Otherwise the map
                    // holds a null value.
                    mapOf("adShowId" to if (OpAdSdk.isInitialized()) OpAdSdk.adShowId else null)
                }
                "setSessionId" -> {
                    OpAdSdk.setSessionId()
                    mapOf("success" to true)
                }
                "showMaxDebuggerDialog" -> {
                    OpAdSdk.showMaxDebuggerDialog()
                    mapOf("success" to true)
                }
                "setChannelName" -> setChannel(params)
                "isPrivacyOptionsRequired" -> {
                    mapOf("needShowPrivacyOptionsForm" to OpAdSdk.isPrivacyOptionsRequired())
                }
                "presentPrivacyOptionsForm" -> {
                    OpAdSdk.presentPrivacyOptionsForm()
                    mapOf("success" to true)
                }
                "trackAxonAndBiEvent" -> trackEvent(params)
                "processIntent" -> {
                    // Always passes null, so nothing from params is forwarded as an Intent.
                    OpAdSdk.processIntent(null)
                    mapOf("success" to true)
                }
                "presentPrivacyUpdateForm" -> {
                    OpAdSdk.presentPrivacyUpdateForm()
                    mapOf("success" to true)
                }
                "getCanLoadAd" -> {
                    mapOf("canLoadAd" to OpAdSdk.canLoadAd)
                }
                "getAdAccumulatedRevenue" -> {
                    mapOf("accumulatedRevenue" to OpAdSdk.adAccumulatedRevenue)
                }
                "hasBrazilConsentBeenAsked" -> queryBrazilConsent(params)
                "userBrazilConsentResult" -> userBrazilConsent(params)
                "exitAppProcess" -> exitApp()
                else -> {
                    OpLogUtil.e("OPAdLog", "未知方法: $method")
                    mapOf("success" to false, "error" to "未知方法")
                }
            }
        } catch (e: Exception) {
            // Only Exception is caught. Throwables that are not Exceptions still propagate to the
            // caller.
            OpLogUtil.e("OPAdLog", "处理方法时出错: $method", e)
            mapOf("success" to false, "error" to "处理方法时出错")
        }
    }
    
    /**
     * 加载并展示插屏广告
     */
    private fun loadAndShowInterstitial(params: Map<String, Any?>?): Map<String, Any?> {
        // Returns success=false right away when no Activity is tracked, before it reads any
        // params.
        val currentActivity = AdLifecycleManager.currentActivity
        if (currentActivity == null) {
            OpLogUtil.e("OPAdLog", "activity 当前活动为空")
            return mapOf("success" to false, "error" to "Current activity is null")
        }
        
        val adIndex = params?.get("placementId") as? String
        val position = params?.get("position") as? String
        val adShowId = params?.get("adShowId") as? String
        
        // 先检查广告状态，如果已缓存直接展示
        val isLoaded = OpAdSdk.isInterstitialAdReady(adIndex, position = position, adShowId = adShowId)
        
        // A cached ad is shown synchronously, and success is the show call's own Boolean. For
        // example, if the ad is ready but the show fails, the result is success=false.
        if (isLoaded) {
            // 已缓存，直接展示
            OpLogUtil.d("OPAdLog", "插屏广告已缓存，直接展示: $adIndex")
            val result = OpAdSdk.showInterstitialAd(currentActivity, adIndex, position, adShowId)
            return mapOf("success" to result)
        }
        
        // 未缓存，加载并展示
        OpLogUtil.d("OPAdLog", "插屏广告未缓存，正在加载并展示: $adIndex")
        // With nothing cached, the load and the show run through the SDK. The outcome reaches only
        // onInterstitialLoadAndShow, which logs it.
        OpAdSdk.loadAndShowInterstitialAd(currentActivity, adIndex, position, adShowId) { success ->
            onInterstitialLoadAndShow(success)
        }
        // Always true on this path, whether or not the later load and show succeed.
        return mapOf("success" to true)
    }
    
    /**
     * 展示插屏广告
     */
    private fun showInterstitial(params: Map<String, Any?>?): Map<String, Any?> {
        // Makes no readiness check first. Whether an uncached ad shows is left entirely to
        // OpAdSdk.showInterstitialAd, and its Boolean is returned as is.
        val currentActivity = AdLifecycleManager.currentActivity
        if (currentActivity == null) {
            OpLogUtil.e("OPAdLog", "activity 当前活动为空")
            return mapOf("success" to false, "error" to "Current activity is null")
        }
        
        val adIndex = params?.get("placementId") as? String
        val position = params?.get("position") as? String
        val adShowId = params?.get("adShowId") as? String
        
        val result = OpAdSdk.showInterstitialAd(currentActivity, adIndex, position, adShowId)
        return mapOf("success" to result)
    }
    
    /**
     * 加载插屏广告
     */
    private fun loadInterstitial(params: Map<String, Any?>?): Map<String, Any?> {
        val currentActivity = AdLifecycleManager.currentActivity
        if (currentActivity == null) {
            OpLogUtil.e("OPAdLog", "activity 当前活动为空")
            return mapOf("success" to false, "error" to "Current activity is null")
        }
        
        // Only placementId is used. Unlike the show paths, position and adShowId are not read or
        // passed on.
        val adIndex = params?.get("placementId") as? String
        // Passes no completion callback, and the next line returns true however the load ends.
        OpAdSdk.loadInterstitialAd(currentActivity, adIndex)
        return mapOf("success" to true)
    }
    
    /**
     * 加载激励视频
     */
    private fun loadRewarded(params: Map<String, Any?>?): Map<String, Any?> {
        val currentActivity = AdLifecycleManager.currentActivity
        if (currentActivity == null) {
            OpLogUtil.e("OPAdLog", "activity 当前活动为空")
            return mapOf("success" to false, "error" to "Current activity is null")
        }
        
        val adIndex = params?.get("placementId") as? String
        // The load result goes to onRewardedLoad and is only logged. The caller gets true as soon
        // as the request is issued.
        OpAdSdk.loadRewardedAd(currentActivity, adIndex, { success -> onRewardedLoad(success) })
        return mapOf("success" to true)
    }
    
    /**
     * 加载并展示激励视频
     */
    private fun loadAndShowRewarded(params: Map<String, Any?>?): Map<String, Any?> {
        // Follows the same flow as loadAndShowInterstitial, but uses the rewarded-ad calls of
        // OpAdSdk.
        val currentActivity = AdLifecycleManager.currentActivity
        if (currentActivity == null) {
            OpLogUtil.e("OPAdLog", "activity 当前活动为空")
            return mapOf("success" to false, "error" to "Current activity is null")
        }
        
        val adIndex = params?.get("placementId") as? String
        val position = params?.get("position") as? String
        val adShowId = params?.get("adShowId") as? String
        
        // 先检查广告状态，如果已缓存直接展示
        val isLoaded = OpAdSdk.isRewardedAdReady(adIndex, position = position, adShowId = adShowId)
        
        if (isLoaded) {
            // 已缓存，直接展示
            OpLogUtil.d("OPAdLog", "激励视频已缓存，直接展示: $adIndex")
            // Returns the synchronous show result when the rewarded ad is already cached.
            val result = OpAdSdk.showRewardedAd(currentActivity, adIndex, position, adShowId)
            return mapOf("success" to result)
        }
        
        // 未缓存，加载并展示
        OpLogUtil.d("OPAdLog", "激励视频未缓存，正在加载并展示: $adIndex")
        // The final result reaches only onRewardedLoadAndShow. This method returns true before the
        // load finishes.
        OpAdSdk.loadAndShowRewardedAd(currentActivity, adIndex, position, adShowId) { success ->
            onRewardedLoadAndShow(success)
        }
        return mapOf("success" to true)
    }
    
    /**
     * 展示激励视频
     */
    private fun showRewarded(params: Map<String, Any?>?): Map<String, Any?> {
        val currentActivity = AdLifecycleManager.currentActivity
        if (currentActivity == null) {
            OpLogUtil.e("OPAdLog", "activity 当前活动为空")
            return mapOf("success" to false, "error" to "Current activity is null")
        }
        
        val adIndex = params?.get("placementId") as? String
        val position = params?.get("position") as? String
        val adShowId = params?.get("adShowId") as? String
        
        // Unlike loadAndShowRewarded, this makes no readiness check and starts no load.
        val result = OpAdSdk.showRewardedAd(currentActivity, adIndex, position, adShowId)
        return mapOf("success" to result)
    }
    
    /**
     * 加载并展示横幅广告
     */
    private fun loadBanner(params: Map<String, Any?>?): Map<String, Any?> {
        // All banner entry points go through here. It creates the container, registers it in
        // bannerViews, attaches it to the content view, and only then asks the SDK to load into
        // it.
        val currentActivity = AdLifecycleManager.currentActivity
        if (currentActivity == null) {
            OpLogUtil.w(
                "OPAdLog",
                "No current activity available. Please ensure an activity is active."
            )
            return mapOf("success" to false, "error" to "No current activity available")
        }
        
        // The key comes from a chain of fallbacks. A non-empty placementId wins. A missing or
        // empty one falls back to the plan's banner unit ID, and then to the literal "banner". For
        // example, placementId="" with no planned unit gives the key "banner". closeBanner repeats
        // this chain so that it finds the same entry.
        val adIndex = (params?.get("placementId") as? String)?.takeIf { it.isNotEmpty() }
            ?: AdManager.getAdUnitIdFromPlan(AdType.BANNER)
            ?: "banner"
        // Only a real Boolean counts. A String "true" fails the safe cast and leaves isTop false,
        // which places the banner at the bottom.
        val isTop = params?.get("isTop") as? Boolean ?: false
        val position = params?.get("position") as? String
        val adShowId = params?.get("adShowId") as? String
        
        // 调试：验证 isTop 参数
        OpLogUtil.d("OPAdLog", "横幅广告位置: isTop=$isTop")
        
        // 获取根view
        val rootView = currentActivity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
        // findViewById can return null when the window has no content view. In that case nothing
        // is created or stored.
        if (rootView == null) {
            OpLogUtil.w("OPAdLog", "Root view is null")
            return mapOf("success" to false, "error" to "Root view is null")
        }
        
        // 检查是否已存在相同 key 的横幅
        if (bannerViews.containsKey(adIndex) && bannerViews[adIndex]?.visibility == View.VISIBLE &&
            bannerViews[adIndex]?.parent == rootView) {
            // A container under this key that is visible and attached to this same root blocks a
            // second load. The call returns success=false and leaves the existing banner and its
            // map entry in place.
            OpLogUtil.w("OPAdLog", "Banner ad already exists, removing: $adIndex")
            return mapOf("success" to false, "error" to "Banner ad already exists")
        }
        
        // 如果已存在但不可见，先移除
        if (bannerViews.containsKey(adIndex)) {
            // In every other case (hidden, or attached to another root), the old entry is dropped
            // from the map and removeView is called on this rootView, so the key is free for the
            // new container.
            val oldContainer = bannerViews[adIndex]!!
            rootView.removeView(oldContainer)
            bannerViews.remove(adIndex)
        }
        
        // 创建FrameLayout容器
        val adContainer = FrameLayout(currentActivity).apply {
            // A high elevation makes the container draw above sibling views with lower elevation,
            // whatever its child index in rootView.
            elevation = 1000f
            
            // 创建布局参数：宽度填满，高度自适应，Gravity.BOTTOM 或 Gravity.TOP
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Gravity is a FrameLayout layout parameter. It places the banner at the top or
                // bottom edge only when rootView lays out children as a FrameLayout does, and the
                // log lines below record rootView's class.
                gravity = if (isTop) Gravity.TOP else Gravity.BOTTOM
            }
            
            this.layoutParams = layoutParams
            
            // 设置背景为透明
            setBackgroundColor(Color.TRANSPARENT)
        }
        
        // 添加到rootView的对应位置（isTop使用index 0，否则添加到末尾）
        if (isTop) {
            // Index 0 puts the top banner first among the content children, and the container's
            // elevation still keeps it drawn above them. Bottom banners are appended at the end.
            rootView.addView(adContainer, 0)
            OpLogUtil.d("OPAdLog", "Banner container added to top, rootView type: ${rootView.javaClass.simpleName}")
        } else {
            rootView.addView(adContainer)
            OpLogUtil.d("OPAdLog", "Banner container added to bottom, rootView type: ${rootView.javaClass.simpleName}")
        }
        
        // 设置 OnApplyWindowInsetsListener 处理 insets
        ViewCompat.setOnApplyWindowInsetsListener(adContainer) { view, windowInsets ->
            applyBannerInsets(isTop, view, windowInsets)
        }
        
        // 请求应用 insets（无论是顶部还是底部，都需要获取 insets 信息用于布局）
        rootView.post {
            // Posted so that it runs on a later pass of the UI thread, after the container has
            // been added. Then the decor view's current insets can be pushed to it and set its
            // padding through applyBannerInsets.
            dispatchInsets(currentActivity, adContainer, rootView)
        }
        
        // 存储容器
        bannerViews[adIndex] = adContainer
        
        // 加载横幅广告
        val result = OpAdSdk.loadBannerAd(currentActivity, adIndex, adContainer, position, adShowId) { success ->
            onBannerLoaded(adIndex, isTop, success)
        }
        
        // When loadBannerAd returns false, the container is detached and its key removed. The next
        // call then does not meet a stale entry in the duplicate check.
        return if (result) {
            OpLogUtil.d("OPAdLog", "横幅广告容器已创建并加载: $adIndex, isTop: $isTop")
            mapOf("success" to true)
        } else {
            OpLogUtil.e("OPAdLog", "加载横幅广告失败: $adIndex")
            // 如果加载失败，移除容器
            rootView.removeView(adContainer)
            bannerViews.remove(adIndex)
            mapOf("success" to false, "error" to "Failed to load banner ad")
        }
    }

    /**
     * 应用窗口insets到容器
     */
    private fun applyBannerInsets(
        isTop: Boolean,
        view: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // systemBars covers the status bar and the navigation bar together. Only one side of the
        // padding is changed. For example, a top banner with a top inset of 72 gets paddingTop=72,
        // and its other paddings stay as they were.
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        
        if (isTop) {
            // 顶部横幅：设置 paddingTop 为状态栏高度
            view.setPadding(
                view.paddingLeft,
                systemBars.top,
                view.paddingRight,
                view.paddingBottom
            )
            OpLogUtil.d("OPAdLog", "Banner container top padding set to ${systemBars.top} (status bar height)")
        } else {
            // 底部横幅：设置 paddingBottom 为导航栏高度
            view.setPadding(
                view.paddingLeft,
                view.paddingTop,
                view.paddingRight,
                systemBars.bottom
            )
            OpLogUtil.d("OPAdLog", "Banner container bottom padding set to ${systemBars.bottom} (navigation bar height)")
        }
        
        // The insets are returned unconsumed, so other views and listeners still receive them.
        return insets
    }
    
    /**
     * 分发 insets 到容器
     */
    private fun dispatchInsets(activity: Activity, view: View, rootView: ViewGroup) {
        // On API 30 and above, it reads the decor view's rootWindowInsets and dispatches them
        // directly to the container. If the decor view has none, nothing is applied. Below API 30,
        // it only asks the framework for a new insets pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.window.decorView.rootWindowInsets?.let { insets ->
                val compatInsets = WindowInsetsCompat.toWindowInsetsCompat(insets, rootView)
                ViewCompat.dispatchApplyWindowInsets(view, compatInsets)
            }
        } else {
            ViewCompat.requestApplyInsets(view)
        }
    }
    
    /**
     * 关闭横幅广告
     */
    private fun closeBanner(params: Map<String, Any?>?): Map<String, Any?> {
        // Must resolve the key the same way loadBanner does. Otherwise the stored container would
        // not be found, and it would stay on screen.
        val adIndex = (params?.get("placementId") as? String)?.takeIf { it.isNotEmpty() }
            ?: AdManager.getAdUnitIdFromPlan(AdType.BANNER)
            ?: "banner"
        
        // 获取存储的容器
        val containerToRemove = bannerViews[adIndex]
        // A missing container is not an error. The SDK close call below still runs, and
        // success=true is returned either way.
        if (containerToRemove != null) {
            // 安全地移除容器
            containerToRemove.parent?.let { parent ->
                (parent as? ViewGroup)?.removeView(containerToRemove)
            }
            bannerViews.remove(adIndex)
            OpLogUtil.d("OPAdLog", "横幅广告容器已移除: $adIndex")
        }
        
        // 关闭横幅广告
        val adIndexParam = if (adIndex == "banner") null else adIndex
        // The fallback key "banner" is passed to the SDK as null. An explicit placementId of
        // "banner" is therefore sent as null too.
        OpAdSdk.closeBannerAd(adIndexParam)
        OpLogUtil.d("OPAdLog", "横幅广告已关闭: $adIndex")
        return mapOf("success" to true)
    }
    
    /**
     * 检查横幅广告准备状态
     */
    private fun checkBannerReady(params: Map<String, Any?>?): Map<String, Any?> {
        // Unlike loadBanner, this does not fall back to a default key. A missing placementId
        // reaches the SDK as null. sendEvent is false unless it is passed as a Boolean.
        val adIndex = params?.get("placementId") as? String
        val sendEvent = params?.get("sendEvent") as? Boolean ?: false
        val position = params?.get("position") as? String
        val adShowId = params?.get("adShowId") as? String
        val isReady = OpAdSdk.isBannerAdReady(adIndex, sendEvent, position, adShowId)
        OpLogUtil.d("OPAdLog", "横幅广告准备状态检查: $adIndex -> $isReady")
        return mapOf("isReady" to isReady)
    }
    
    /**
     * 检查插屏广告准备状态
     */
    private fun checkInterstitialReady(params: Map<String, Any?>?): Map<String, Any?> {
        val adIndex = params?.get("placementId") as? String
        val sendEvent = params?.get("sendEvent") as? Boolean ?: false
        val position = params?.get("position") as? String
        val adShowId = params?.get("adShowId") as? String
        val isReady = OpAdSdk.isInterstitialAdReady(adIndex, sendEvent, position, adShowId)
        OpLogUtil.d("OPAdLog", "插屏广告准备状态检查: $adIndex -> $isReady")
        return mapOf("isReady" to isReady)
    }
    
    /**
     * 检查激励视频准备状态
     */
    private fun checkRewardedReady(params: Map<String, Any?>?): Map<String, Any?> {
        val adIndex = params?.get("placementId") as? String
        val sendEvent = params?.get("sendEvent") as? Boolean ?: false
        val position = params?.get("position") as? String
        val adShowId = params?.get("adShowId") as? String
        val isReady = OpAdSdk.isRewardedAdReady(adIndex, sendEvent, position, adShowId)
        OpLogUtil.d("OPAdLog", "激励视频准备状态检查: $adIndex -> $isReady")
        return mapOf("isReady" to isReady)
    }
    
    
    /**
     * 设置渠道名称
     */
    private fun setChannel(params: Map<String, Any?>?): Map<String, Any?> {
        // A missing, non-String or empty channelName returns success=false and does not call the
        // SDK.
        return (params?.get("channelName") as? String)?.takeIf { it.isNotEmpty() }?.let {
            OpLogUtil.d("OPAdLog", "渠道: $it");
            OpAdSdk.setChannelName(it);
            mapOf("success" to true)
        } ?: run {
            OpLogUtil.d("OPAdLog", "渠道为空");
            mapOf("success" to false)
        }
    }

    
    /**
     * 追踪事件（Axon和BI）
     * @param params 必须包含 eventName，可选包含 eventParams
     * @return Map<String, Any?> { success: Boolean }
     */
    private fun trackEvent(params: Map<String, Any?>?): Map<String, Any?> {
        // Requires a non-null params map and a non-empty eventName. Either failure returns an
        // error map before any tracking happens.
        if (params == null) {
            OpLogUtil.e("OPAdLog", "params is required for trackAxonAndBiEvent")
            return mapOf("success" to false, "error" to "params is required")
        }
        
        // eventName must be a String. Any other type becomes null and is rejected by the next
        // check.
        val eventName = params["eventName"] as? String
        if (eventName.isNullOrEmpty()) {
            OpLogUtil.e("OPAdLog", "eventName is required for trackAxonAndBiEvent")
            return mapOf("success" to false, "error" to "eventName is required")
        }
        
        // 获取eventParams，如果为null则使用空Map
        val eventParamsMap = (params["eventParams"] as? Map<*, *>)?.mapNotNull { (key, value) ->
            if (key is String && value != null) {
                // 确保value是支持的类型
                val normalizedValue = when {
                    // Values that are already String, Boolean, Int, Long, Float or Double are kept
                    // as they are. Entries with a non-String key or a null value are dropped, and
                    // a missing or non-map eventParams gives an empty map.
                    value is String || value is Boolean || value is Int || value is Long || value is Float || value is Double -> value
                    // Any other Number is widened to Double, so a Short 5 becomes 5.0. Anything
                    // else, such as a List, is sent as its toString() text.
                    value is Number -> value.toDouble()
                    else -> value.toString()
                }
                key to normalizedValue
            } else null
        }?.toMap() ?: emptyMap()
        
        // The event is sent even when eventParamsMap ends up empty.
        OpAdSdk.trackAxonAndBiEvent(eventName, eventParamsMap)
        return mapOf("success" to true)
    }

    /**
     * 查询是否在巴西地区
     * @param params 必须包含 hasShownConsentDialog 和 isConsentChoiceMade
     * @return Map<String, Any?> { isBrazil: Boolean }
     */
    private fun queryBrazilConsent(params: Map<String, Any?>?): Map<String, Any?> {
        // Both flags must be real Booleans. A missing flag, or one of the wrong type, returns an
        // error map and does not call the SDK.
        if (params == null) {
            OpLogUtil.e("OPAdLog", "params is required for HasBrazilConsentBeenAsked")
            return mapOf("success" to false, "error" to "params is required")
        }

        val hasShownConsentDialog = params["hasShownConsentDialog"] as? Boolean
        val isConsentChoiceMade = params["isConsentChoiceMade"] as? Boolean

        if (hasShownConsentDialog == null || isConsentChoiceMade == null) {
            OpLogUtil.e("OPAdLog", "eventName is required for HasBrazilConsentBeenAsked")
            return mapOf("success" to false, "error" to "hasShownConsentDialog  | hasShownConsentDialog is required ")
        }

        // Returns the SDK's Boolean under the key isBrazil, and there is no success entry in the
        // map.
        val isBrazil = OpAdSdk.hasBrazilConsentBeenAsked(hasShownConsentDialog, isConsentChoiceMade)
        return mapOf("isBrazil" to isBrazil)
    }

    /**
     * 上报巴西地区用户的同意结果
     * @param params 必须包含 isConsentChoiceMade
     * @return Map<String, Any?> { success: Boolean }
     */
    private fun userBrazilConsent(params: Map<String, Any?>?): Map<String, Any?> {
        if (params == null) {
            OpLogUtil.e("OPAdLog", "params is required for UserBrazilConsentResult")
            return mapOf("success" to false, "error" to "params is required")
        }

        // A missing or non-Boolean value returns an error and never reaches the SDK.
        val isConsentChoiceMade = params["isConsentChoiceMade"] as? Boolean
        if (isConsentChoiceMade == null) {
            return mapOf("success" to false, "error" to "isConsentChoiceMade is required")
        }

        OpAdSdk.userBrazilConsentResult(isConsentChoiceMade)
        return mapOf("success" to true)
    }

    /**
     * 退出应用进程
     * @return Map<String, Any?> { success: Boolean }
     */
    private fun exitApp(): Map<String, Any?> {
        // Returns success=false when no Activity is tracked or the current one is already
        // finishing, so a second call during shutdown does nothing.
        val currentActivity = AdLifecycleManager.currentActivity
        if (currentActivity == null || currentActivity.isFinishing) {
            return mapOf("success" to false, "error" to "处理方法时出错")
        }
        // Finishes the activity and removes its task first. The process is then ended 150 ms later
        // through a callback posted on the decor view.
        currentActivity.finishAndRemoveTask()
        currentActivity.window?.decorView?.postDelayed({
            killProcess()
        }, 150)
        // Returns success=true before the delayed kill runs, so the caller receives the result
        // while the process is still alive.
        return mapOf("success" to true)
    }
    
    private fun killProcess() {
        // Kills this process by its own pid. exitProcess(0) comes next and runs only if
        // killProcess returns.
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(0)
    }
}
