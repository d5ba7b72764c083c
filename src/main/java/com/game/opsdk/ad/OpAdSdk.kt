package com.game.opsdk.ad

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.util.Log
import android.view.ViewGroup
import analytics2.AdCacheKeys
import com.game.opsdk.ad.appharbr.OPAppHbrInitializer
import com.game.opsdk.ad.config.AdConfigCollection
import com.game.opsdk.ad.config.AdProviderBootstrap
import com.game.opsdk.ad.core.AdError
import com.game.opsdk.ad.core.AdListener
import com.game.opsdk.ad.core.AdListenerFactory
import com.game.opsdk.ad.core.AdReward
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.dispatcher.AdAutoRequestScheduler
import com.game.opsdk.ad.handler.AdMethodHandler
import com.game.opsdk.ad.manager.AdLifecycleManager
import com.game.opsdk.ad.manager.AdManager
import com.game.opsdk.ad.model.AdEvent
import com.game.opsdk.ad.provider.max.MaxAdSDK
import com.game.opsdk.ad.report.AdEventReporter
import com.game.opsdk.ad.report.axonevent.AxonAnalytics
import com.game.opsdk.ad.util.AdRequestBuilder
import com.game.opsdk.core.api.BaseCommonApi
import com.game.opsdk.core.param.SdkRuntimeParam
import com.game.opsdk.utils.DeviceUtils
import com.game.opsdk.utils.log.OpLogUtil
import ad.analytics.events.AdSessionHolder
import upload.GrtRevenueTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * SDK 主入口
 * 提供统一的静态 API，支持一行代码初始化
 * 
 * 使用示例：
 * ```kotlin
 * // 一行代码初始化，自动读取本地配置
 * OpAdSdk.initialize(
 *     application = application,
 *     provider = "max"
 * )
 * 
 * // 加载激励广告
 * OpAdSdk.loadRewardedAd(activity) { success ->
 *     if (success) {
 *         // 广告加载成功，可以展示
 *     }
 * }
 * 
 * // 展示激励广告
 * OpAdSdk.showRewardedAd(activity)
 * ```
 */
object OpAdSdk {
    
    private var initialized = false
    private var debugMode = false
    
    // 用于处理异步操作的协程作用域
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    
    // 存储 pending 的 loadAndShow 任务，用于取消超时 Job
    private val pendingJobs = java.util.concurrent.ConcurrentHashMap<String, Job>()
    
    /**
     * 初始化 SDK（从本地配置文件读取配置）
     * 
     * @param application Application 实例
     * @param provider 广告平台标识（可选，当前未使用）
     * @return 初始化是否成功
     */
    fun initialize(
        application: Application,
        provider: String? = null
    ): Boolean {
        // A repeat call returns true without re-reading the config or generating a new session ID.
        if (initialized) {
            OpLogUtil.w("OPAdLog", "OpAdSdk 已初始化")
            return true
        }

        // This literal must match the one stored in AdSessionHolder.sdkVersion below, or the two
        // reported versions differ.
        SdkRuntimeParam.adSdkVersion = "1.4.1.1-admob"
        // These steps run before the try block and before the config is read. They take effect
        // even when initialize later returns false, and they run again on a retry.
        OPAppHbrInitializer.register(application)
        OPAppHbrInitializer.scheduleDeferredInitIfNeeded(application)
        // 初始化 ActivityTracker
        AdLifecycleManager.initialize(application)
        
        // 设置自动清理回调，在所有 Activity 销毁后自动清理 AdManager 资源
        AdLifecycleManager.setAutoCleanupCallback({ onAutoCleanup() }, true)
        
        // 初始化 Auto Request 调度器（监听 Activity 生命周期）
        AdAutoRequestScheduler.initializeLifecycleAware()
        
        try {
            // 生成广告会话ID（贯穿生命周期）
            AdSessionHolder.adSessionId = UUID.randomUUID().toString()
            AdSessionHolder.sdkVersion = "1.4.1.1-admob"
            
            // 采集 WebView 版本号
            val webViewVersion = DeviceUtils.getWebViewVersion(application)
            
            // 采集 Google Play 服务版本
            var googlePlayServiceVersion = ""
            // If the package is absent or cannot be read, the exception is swallowed and the
            // version stays an empty string.
            try {
                val googlePlayPackage = "com.google.android.gms"
                val packageInfo = application.packageManager.getPackageInfo(googlePlayPackage, 0)
                googlePlayServiceVersion = packageInfo.versionName ?: ""
            } catch (e: Exception) {
            }
            
            // 从 assets 读取配置
            val config: AdConfigCollection? = AdProviderBootstrap.readConfigFromAssets(application)
            
            // A missing config is reported as -1001. Any exception thrown later in this block is
            // reported as -1002.
            if (config == null) {
                OpLogUtil.e("OPAdLog", "读取配置失败")
                AdEventReporter.reportCoreInitError("-1001", "读取配置失败")
                return false
            }
            // The debug flag comes from the config and gates the test-only methods at the end of
            // this object.
            debugMode = config.isDebug
            
            // 初始化广告管理器
            AdManager.initialize(application, config)
            
            // 注册 AdMethodHandler 到 BaseCommonApi
            val adMethodHandler = AdMethodHandler()
            adMethodHandler.setContext(application)
            BaseCommonApi.registerHandler(adMethodHandler)
            
            // The flag is set only after AdManager and the method handler are in place. Any
            // failure above leaves the SDK uninitialized, and every API call returns false.
            initialized = true
            OpLogUtil.d("OPAdLog", "OpAdSdk 初始化成功")
            
            return true
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "初始化 OpAdSdk 失败: $e")
            AdEventReporter.reportCoreInitError("-1002", e.message ?: "初始化失败")
            return false
        }
    }
    
    /**
     * 判断是否已初始化
     */
    fun isInitialized(): Boolean = initialized
    
    /**
     * 加载激励广告
     * 
     * @param activity Activity 实例
     * @param adUnitId 广告位ID（可选，不传则自动从配置中获取）
     * @param listener 完成回调 (success: Boolean) -> Unit
     */
    fun loadRewardedAd(
        activity: Activity,
        adUnitId: String? = null,
        listener: ((Boolean) -> Unit)? = null
    ) {
        OpLogUtil.d("OPAdLoad", "加载激励视频广告，adUnitId: $adUnitId")
        loadAd(AdType.REWARDED, activity, adUnitId, listener)
    }
    
    /**
     * 展示激励广告
     * 
     * @param activity Activity 实例
     * @param adUnitId 广告位ID（可选，不传则自动从配置中获取）
     * @param position 场景触发标识（可选）
     * @param adShowId 广告展示唯一ID，每次展示生成新的（可选）
     * @return 是否成功展示
     */
    fun showRewardedAd(
        activity: Activity,
        adUnitId: String? = null,
        position: String? = null,
        adShowId: String? = null
    ): Boolean {
        OpLogUtil.d("OPAdShow", "展示激励视频广告，adUnitId: $adUnitId")
        return showAd(AdType.REWARDED, activity, adUnitId, position, adShowId)
    }
    
    /**
     * 加载并展示激励广告
     * 
     * @param activity Activity 实例
     * @param adUnitId 广告位ID（可选，不传则自动从配置中获取）
     * @param position 场景触发标识（可选）
     * @param adShowId 广告展示唯一ID，每次展示生成新的（可选）
     * @param listener 完成回调（可选），参数 success: 广告是否成功展示
     *                   - 广告已缓存且成功展示：回调参数为 `true`
     *                   - 广告已缓存但展示失败：回调参数为 `false`
     *                   - 广告未缓存，加载过程中发生错误：回调参数为 `false`
     *                   - 广告未缓存，加载完成后展示失败：回调参数为 `false`
     *                   - 广告未缓存，加载完成后展示成功：回调参数为 `true`
     *                   - 无效的 Activity：回调参数为 `false`
     * 
     * 使用示例：
     * ```kotlin
     * OpAdSdk.loadAndShowRewardedAd(activity, "adUnitId") { success ->
     *     if (success) {
     *         // 广告展示成功
     *     } else {
     *         // 广告展示失败
     *     }
     * }
     * ```
     */
    fun loadAndShowRewardedAd(
        activity: Activity,
        adUnitId: String? = null,
        position: String? = null,
        adShowId: String? = null,
        listener: ((Boolean) -> Unit)? = null
    ) {
        loadAndShow(AdType.REWARDED, activity, adUnitId, position, adShowId, listener)
    }
    
    /**
     * 检查激励广告是否已准备好
     * 
     * @param adUnitId 广告位ID（可选，不传则自动从配置中获取）
     * @param sendEvent 是否发送事件
     * @param position 场景触发标识（可选）
     * @param adShowId 广告展示唯一ID（可选）
     * @return 广告是否已准备好
     */
    fun isRewardedAdReady(
        adUnitId: String? = null,
        sendEvent: Boolean = false,
        position: String? = null,
        adShowId: String? = null
    ): Boolean {
        return isAdReady(AdType.REWARDED, adUnitId, sendEvent, position, adShowId)
    }
    
    /**
     * 加载插屏广告
     * 
     * @param activity Activity 实例
     * @param adUnitId 广告位ID（可选，不传则自动从配置中获取）
     * @param listener 完成回调 (success: Boolean) -> Unit
     */
    fun loadInterstitialAd(
        activity: Activity,
        adUnitId: String? = null,
        listener: ((Boolean) -> Unit)? = null
    ) {
        OpLogUtil.d("OPAdLoad", "加载插屏广告，adUnitId: $adUnitId")
        loadAd(AdType.INTERSTITIAL, activity, adUnitId, listener)
    }
    
    /**
     * 展示插屏广告
     * 
     * @param activity Activity 实例
     * @param adUnitId 广告位ID（可选，不传则自动从配置中获取）
     * @param position 场景触发标识（可选）
     * @param adShowId 广告展示唯一ID，每次展示生成新的（可选）
     * @return 是否成功展示
     */
    fun showInterstitialAd(
        activity: Activity,
        adUnitId: String? = null,
        position: String? = null,
        adShowId: String? = null
    ): Boolean {
        OpLogUtil.d("OPAdShow", "展示插屏广告，adUnitId: $adUnitId, position: $position, adShowId: $adShowId")
        return showAd(AdType.INTERSTITIAL, activity, adUnitId, position, adShowId)
    }
    
    /**
     * 加载并展示插屏广告
     * 
     * @param activity Activity 实例
     * @param adUnitId 广告位ID（可选，不传则自动从配置中获取）
     * @param position 场景触发标识（可选）
     * @param adShowId 广告展示唯一ID，每次展示生成新的（可选）
     * @param listener 完成回调（可选），参数 success: 广告是否成功展示
     *                   - 广告已缓存且成功展示：回调参数为 `true`
     *                   - 广告已缓存但展示失败：回调参数为 `false`
     *                   - 广告未缓存，加载过程中发生错误：回调参数为 `false`
     *                   - 广告未缓存，加载完成后展示失败：回调参数为 `false`
     *                   - 广告未缓存，加载完成后展示成功：回调参数为 `true`
     *                   - 无效的 Activity：回调参数为 `false`
     * 
     * 使用示例：
     * ```kotlin
     * OpAdSdk.loadAndShowInterstitialAd(activity, "adUnitId") { success ->
     *     if (success) {
     *         // 广告展示成功
     *     } else {
     *         // 广告展示失败
     *     }
     * }
     * ```
     */
    fun loadAndShowInterstitialAd(
        activity: Activity,
        adUnitId: String? = null,
        position: String? = null,
        adShowId: String? = null,
        listener: ((Boolean) -> Unit)? = null
    ) {
        loadAndShow(AdType.INTERSTITIAL, activity, adUnitId, position, adShowId, listener)
    }
    
    /**
     * 检查插屏广告是否已准备好
     * 
     * @param adUnitId 广告位ID（可选，不传则自动从配置中获取）
     * @param sendEvent 是否发送事件
     * @param position 场景触发标识（可选）
     * @param adShowId 广告展示唯一ID（可选）
     * @return 广告是否已准备好
     */
    fun isInterstitialAdReady(
        adUnitId: String? = null,
        sendEvent: Boolean = false,
        position: String? = null,
        adShowId: String? = null
    ): Boolean {
        return isAdReady(AdType.INTERSTITIAL, adUnitId, sendEvent, position, adShowId)
    }
    
    /**
     * 加载横幅广告
     * 
     * @param activity Activity 实例
     * @param adUnitId 广告位ID（可选，不传则自动从配置中获取）
     * @param container 广告容器 ViewGroup（如果提供，广告会自动添加到此容器）
     * @param position 场景触发标识（可选）
     * @param adShowId 广告展示唯一ID，每次展示生成新的（可选）
     * @param listener 完成回调 (success: Boolean) -> Unit
     *                   - 成功：广告视图创建成功
     *                   - 失败：广告视图创建失败
     * @return 如果 container 不为空，返回是否创建成功；如果 container 为空，返回 false
     */
    fun loadBannerAd(
        activity: Activity,
        adUnitId: String? = null,
        container: ViewGroup? = null,
        position: String? = null,
        adShowId: String? = null,
        listener: ((Boolean) -> Unit)? = null
    ): Boolean {
        if (!initialized) {
            OpLogUtil.e("OPAdLog", "OpAdSdk 未初始化，请先调用 initialize()")
            listener?.invoke(false)
            return false
        }
        OpLogUtil.d("OPAdLoad", "加载横幅广告，adUnitId: $adUnitId")
        
        // 如果 adUnitId 为空，尝试从配置计划中获取
        val finalAdUnitId = adUnitId ?: AdManager.getAdUnitIdFromPlan(AdType.BANNER) ?: ""
        
        // container 为空时无法创建横幅广告视图
        if (container == null) {
            OpLogUtil.e("OPAdLog", "横幅广告需要容器 ViewGroup。请提供 container 参数或直接使用 createBannerView()。广告位 ID: $adUnitId")
            listener?.invoke(false)
            return false
        }
        
        // 如果 container 不为空，使用 AdManager 创建横幅广告视图（使用 AdRequestBuilder）
        val createRequest = AdRequestBuilder.buildLoadRequest(
            adType = AdType.BANNER,
            activity = activity,
            position = position,
            adShowId = adShowId,
            adUnitId = finalAdUnitId,
            listener = AdListenerFactory.create(listener)
        )
        if (createRequest == null) {
            listener?.invoke(false)
            return false
        }
        // The listener is called here with the creation result, on the calling thread.
        val success = AdManager.createBannerView(createRequest, container)
        if (success) {
            OpLogUtil.d("OPAdLog", "横幅广告视图创建成功: $adUnitId")
            listener?.invoke(true)
        } else {
            OpLogUtil.e("OPAdLog", "创建横幅广告视图失败: $adUnitId")
            listener?.invoke(false)
        }
        
        return success
    }
    
    /**
     * 加载并展示横幅广告
     * 
     * @param activity Activity 实例
     * @param adUnitId 广告位ID（可选，不传则自动从配置中获取）
     * @param container 广告容器 ViewGroup
     * @param listener 完成回调 (success: Boolean) -> Unit
     * @return 是否创建成功
     */
    fun loadAndShowBannerAd(
        activity: Activity,
        adUnitId: String? = null,
        container: ViewGroup? = null,
        listener: ((Boolean) -> Unit)? = null
    ): Boolean {
        // Position and adShowId are left null for this path.
        return loadBannerAd(activity, adUnitId, container, listener = listener)
    }
    
    /**
     * 关闭横幅广告
     * 在界面退出或隐藏时调用，用于清理横幅广告资源
     * 
     * @param adUnitId 广告位ID（可选，不传则自动从配置中获取）
     * 
     * 使用场景：
     * - Activity/Fragment 退出时
     * - 横幅广告视图不再显示时
     * - 需要释放横幅广告资源时
     */
    fun closeBannerAd(adUnitId: String? = null) {
        // With no unit ID and no plan, there is nothing to close, so the call does nothing.
        val finalAdUnitId = adUnitId ?: AdManager.getAdUnitIdFromPlan(AdType.BANNER)
        if (finalAdUnitId == null) {
            return
        }
        AdManager.closeBanner(finalAdUnitId)
    }

    /**
     * 展示横幅广告
     * 
     * @param activity Activity 实例
     * @param adUnitId 广告位ID（可选，不传则自动从配置中获取）
     * @return 是否成功展示
     */
    fun showBannerAd(
        activity: Activity,
        adUnitId: String? = null
    ): Boolean {
        OpLogUtil.d("OPAdShow", "展示横幅广告，adUnitId: $adUnitId")
        // Banners are shown without a position or adShowId.
        return showAd(AdType.BANNER, activity, adUnitId, null, null)
    }
    
    /**
     * 检查横幅广告是否已准备好
     * 
     * @param adUnitId 广告位ID（可选，不传则自动从配置中获取）
     * @param sendEvent 是否发送事件
     * @param position 场景触发标识（可选）
     * @param adShowId 广告展示唯一ID（可选）
     * @return 广告是否已准备好
     */
    fun isBannerAdReady(
        adUnitId: String? = null,
        sendEvent: Boolean = false,
        position: String? = null,
        adShowId: String? = null
    ): Boolean {
        return isAdReady(AdType.BANNER, adUnitId, sendEvent, position, adShowId)
    }
    
    /**
     * 通用的加载并展示广告方法
     * @param listener 完成回调（可选），参数 success: 广告是否成功展示
     */
    fun loadAndShow(
        adType: AdType,
        activity: Activity,
        adUnitId: String? = null,
        position: String? = null,
        adShowId: String? = null,  // 每次展示生成新的 adShowId
        listener: ((Boolean) -> Unit)? = null
    ) {

        if (!initialized) {
            OpLogUtil.e("OPAdLog", "OpAdSdk 未初始化，请先调用 initialize()")
            listener?.invoke(false)
            return
        }
        
        OpLogUtil.d("OPAdShow", "加载并展示广告，adType: $adType, adUnitId: $adUnitId")
        
        // 如果 adUnitId 为空，尝试从配置计划中获取
        val finalAdUnitId = adUnitId ?: AdManager.getAdUnitIdFromPlan(adType)
        if (finalAdUnitId == null) {
            OpLogUtil.w("OPAdLog", "广告位 ID 未知且计划未就绪，类型: $adType")
            listener?.invoke(false)
            return
        }
        
        // 检查广告是否已准备好
        val isReady = isAdReady(adType, finalAdUnitId)
        
        // When an ad is already cached, the listener is called synchronously with the show result
        // and no timeout is started.
        if (isReady) {
            // 广告已准备好，直接展示
            OpLogUtil.d("OPAdLog", "广告已准备好，展示缓存广告: $adType, $finalAdUnitId")
            val success = showAd(adType, activity, finalAdUnitId, position, adShowId)
            listener?.invoke(success)
        } else {
            OpLogUtil.d("OPAdLog", "广告未准备好，正在加载，加载完成后将自动展示: $adType, $finalAdUnitId")
            
            // 生成唯一标识，用于追踪和取消 Job
            val jobKey = "${adType}_${finalAdUnitId}_${java.util.UUID.randomUUID()}"
            
            // 使用 WeakReference 保持 Activity 的弱引用，避免 Activity 被回收后仍然持有
            val activityRef = java.lang.ref.WeakReference(activity)
            
            // 保存原始 listener 用于包装
            val originalListener = AdListenerFactory.create(null)
            
            // 用于防止重复执行回调的标志
            val isCompleted = AtomicBoolean(false)
            
            // 创建包装的 AdListener，用于在加载完成后自动展示广告
            val adListener = object : AdListener {
                override fun onAdLoaded(adType: AdType, adUnitId: String, networkName: String?) {
                    // 取消超时 Job
                    pendingJobs.remove(jobKey)?.cancel()
                    
                    OpLogUtil.d("OPAdLog", "广告已加载，准备展示: $adType, $adUnitId")
                    
                    // 检查是否已经完成（防止重复回调）
                    if (!isCompleted.compareAndSet(false, true)) {
                        OpLogUtil.d("OPAdLog", "回调已执行，忽略重复的 onAdLoaded: $adType, $adUnitId")
                        return
                    }
                    
                    // 调用原始 listener
                    originalListener.onAdLoaded(adType, adUnitId, networkName)
                    
                    // 广告加载完成，自动展示
                    OpLogUtil.d("OPAdLog", "广告加载完成，自动展示: $adType, $adUnitId")
                    val activity = activityRef.get()
                    if (activity != null) {
                        // The show uses the unit ID reported by the load callback, together with
                        // the position and adShowId captured from the original call.
                        val showSuccess = showAd(adType, activity, adUnitId, position, adShowId)
                        // 调用 listener 回调，传递显示结果
                        listener?.invoke(showSuccess)
                    } else {
                        OpLogUtil.w("OPAdLog", "Activity 已被回收，无法展示广告: $adType, $adUnitId")
                        listener?.invoke(false)
                    }
                }
                
                override fun onAdLoadFailed(adType: AdType, adUnitId: String, error: AdError) {
                    // 取消超时 Job
                    pendingJobs.remove(jobKey)?.cancel()
                    
                    // 检查是否已经完成（防止重复回调）
                    if (!isCompleted.compareAndSet(false, true)) {
                        OpLogUtil.d("OPAdLog", "回调已执行，忽略重复的 onAdLoadFailed: $adType, $adUnitId")
                        return
                    }
                    
                    // 调用原始 listener
                    originalListener.onAdLoadFailed(adType, adUnitId, error)
                    
                    OpLogUtil.e("OPAdLog", "广告加载失败，无法展示: $adType, $adUnitId, ${error.message}")
                    listener?.invoke(false)
                }
                
                // 其他方法委托给原始 listener
                override fun onAdDisplayed(adType: AdType, adUnitId: String, networkName: String?) {
                    originalListener.onAdDisplayed(adType, adUnitId, networkName)
                }
                
                override fun onAdDisplayFailed(adType: AdType, adUnitId: String, error: AdError) {
                    originalListener.onAdDisplayFailed(adType, adUnitId, error)
                }
                
                override fun onAdClicked(adType: AdType, adUnitId: String, networkName: String?) {
                    originalListener.onAdClicked(adType, adUnitId, networkName)
                }
                
                override fun onAdClosed(adType: AdType, adUnitId: String, networkName: String?) {
                    originalListener.onAdClosed(adType, adUnitId, networkName)
                }
                
                override fun onAdRevenue(adType: AdType, adUnitId: String, adEvent: AdEvent) {
                    originalListener.onAdRevenue(adType, adUnitId, adEvent)
                }
                
                override fun onUserRewarded(adUnitId: String, reward: AdReward) {
                    originalListener.onUserRewarded(adUnitId, reward)
                }
            }
            
            // 构建请求
            val createRequest = AdRequestBuilder.buildLoadRequest(
                adType = adType,
                activity = activity,
                position = position,
                adShowId = adShowId,
                adUnitId = finalAdUnitId,
                listener = adListener
            )
            // The request is checked before the timeout job is launched, so an early return leaves
            // nothing in pendingJobs.
            if (createRequest == null) {
                listener?.invoke(false)
                return
            }
            
            // 启动超时 Job：5秒后取消等待，避免任务泄漏
            val timeoutJob = scope.launch {
                delay(5000)
                // 超时后检查是否已经完成，如果未完成则执行回调
                if (isCompleted.compareAndSet(false, true)) {
                    OpLogUtil.w("OPAdLog", "广告加载超时（5秒），结束等待: $adType, $finalAdUnitId")
                    // The timeout result is delivered whenever the callback is present, whether or
                    // not the Activity is still alive, since no show is attempted.
                    if (listener != null) {
                        listener.invoke(false)
                    } else {
                        OpLogUtil.d("OPAdLog", "listener 为空，跳过超时回调")
                    }
                }
            }
            
            // 保存 Job，用于后续取消
            pendingJobs[jobKey] = timeoutJob
            
            // 开始加载广告
            val loadSuccess = AdManager.loadAd(createRequest)
            // False here means the load could not be started, so the timeout is dropped and the
            // caller is told at once through the listener itself.
            if (!loadSuccess) {
                // 加载启动失败（而非加载失败），立即取消超时 Job 并执行回调
                pendingJobs.remove(jobKey)?.cancel()
                OpLogUtil.e("OPAdLog", "启动加载广告失败: $adType, $finalAdUnitId")
                listener?.invoke(false)
            }
        }
    }
    
    /**
     * 加载广告
     */
    fun loadAd(
        adType: AdType,
        activity: Activity,
        adUnitId: String? = null,
        listener: ((Boolean) -> Unit)? = null
    ) {
        if (!initialized) {
            OpLogUtil.e("OPAdLog", "OpAdSdk 未初始化，请先调用 initialize()")
            listener?.invoke(false)
            return
        }
        
        // 构建请求（position 和 adShowId 使用默认值）
        val createRequest = AdRequestBuilder.buildLoadRequest(
            adType = adType,
            activity = activity,
            adUnitId = adUnitId,
            listener = AdListenerFactory.create(listener)
        )
        if (createRequest == null) {
            listener?.invoke(false)
            return
        }
        
        val success = AdManager.loadAd(createRequest)
        // The request's listener reports the load's outcome, so the listener is called here only
        // when AdManager.loadAd did not accept the load.
        if (!success) listener?.invoke(false)
    }
    
    /**
     * 展示广告
     */
    fun showAd(
        adType: AdType,
        activity: Activity,
        adUnitId: String? = null,
        position: String? = null,
        adShowId: String? = null  // 每次展示生成新的 adShowId
    ): Boolean {
        if (!initialized) {
            OpLogUtil.e("OPAdLog", "OpAdSdk 未初始化，请先调用 initialize()")
            return false
        }
        
        // 如果 adUnitId 为空，尝试从配置计划中获取
        val finalAdUnitId = adUnitId ?: run {
            val planId = AdManager.getAdUnitIdFromPlan(adType)
            if (planId == null) {
                OpLogUtil.w("OPAdLog", "广告位 ID 未知且计划未就绪，类型: $adType")
                return false
            }
            planId
        }
        
        // 构建请求
        val createRequest = AdRequestBuilder.buildShowRequest(
            adType = adType,
            activity = activity,
            adUnitId = finalAdUnitId,
            adShowId = adShowId,
            position = position
        )
        if (createRequest == null) {
            return false
        }
        
        return AdManager.showAd(createRequest)
    }
    
    /**
     * 检查广告是否已准备好
     */
    fun isAdReady(
        adType: AdType,
        adUnitId: String? = null,
        sendEvent: Boolean = false,
        position: String? = null,
        adShowId: String? = null
    ): Boolean {
        // This returns false without logging when the SDK is not initialized, unlike load and
        // show.
        if (!initialized) {
            return false
        }
        
        // 如果 adUnitId 为空，尝试从配置计划中获取
        val finalAdUnitId = adUnitId ?: run {
            val planId = AdManager.getAdUnitIdFromPlan(adType)
            if (planId == null) {
                return false
            }
            planId
        }
        
        return AdManager.isAdReady(adType, finalAdUnitId, sendEvent, position, adShowId)
    }


    // ==================== GDPR/隐私合规相关 API ====================
    
    /**
     * 检查是否需要显示隐私选项入口
     * 
     * 调用时机：应该在 initialize() 成功后调用
     * 
     * @return 是否需要显示隐私选项入口
     */
    fun isPrivacyOptionsRequired(): Boolean {
        // The privacy and consent calls below pass straight to AdManager with no check of
        // initialized.
        return AdManager.isPrivacyOptionsRequired()
    }
    
    /**
     * 展示隐私选项表单
     * 
     * 作用：显示隐私选项表单，允许用户查看或修改其同意选择
     */
    fun presentPrivacyOptionsForm() {
        AdManager.presentPrivacyOptionsForm()
    }

    /**
     * 展示更新用户隐私偏好表单
     *
     * 作用：显示更新用户隐私偏好表单，允许用户修改其同意选择
     */
    fun presentPrivacyUpdateForm() {
        AdManager.presentPrivacyUpdateForm()
    }

    /**
     * 判断用户是否需要同意（巴西用户）
     * @param hasShownConsentDialog 是否已经展示过同意对话框
     * @param isConsentChoiceMade 用户是否已经做出过选择（同意或拒绝）
     */
    fun hasBrazilConsentBeenAsked(
        hasShownConsentDialog: Boolean = false,
        isConsentChoiceMade: Boolean = false
    ): Boolean {
        return AdManager.hasBrazilConsentBeenAsked(
            hasShownConsentDialog,
            isConsentChoiceMade
        )
    }
    /**
     * 用户同意结果（巴西）
     * @param isConsentChoiceMade 用户是否已经做出过选择（同意或拒绝）
     *
     */
    fun userBrazilConsentResult(isConsentChoiceMade: Boolean = false) {
        AdManager.userBrazilConsentResult(isConsentChoiceMade)
    }
    /**
     * 自动清理回调（内部方法）
     * 当所有 Activity 都被销毁时，自动清理 AdManager 资源
     */
    private fun onAutoCleanup() {
        // Initialize registers this callback to run when every Activity has been destroyed.
        // Exceptions from destroy are logged and not rethrown.
        try {
            OpLogUtil.d("OPAdLog", "自动清理已触发: 所有 Activity 已销毁")
            destroy()
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "自动清理 OpAdSdk 失败: $e")
        }
    }
    
    /**
     * 销毁 SDK
     * 清理所有资源，释放内存
     */
    fun destroy() {
        // A call before initialize, or a second call, does nothing.
        if (!initialized) {
            return
        }
        
        try {
            // 取消所有 pending 的 loadAndShow Job
            pendingJobs.values.forEach { job ->
                try {
                    job.cancel()
                } catch (e: Exception) {
                    OpLogUtil.e("OPAdLog", "取消 loadAndShow Job 失败", e)
                }
            }
            pendingJobs.clear()
            
            // 取消协程作用域
            try {
                // Cancelling the scope's children also stops any timeout coroutine that was not in
                // pendingJobs, while the scope stays usable after a later initialize.
                scope.coroutineContext.cancelChildren()
            } catch (e: Exception) {
                OpLogUtil.e("OPAdLog", "取消 coroutineScope 失败", e)
            }
            
            // This call has no try of its own. If it throws, the outer catch skips the remaining
            // steps, and initialized stays true.
            AdManager.destroy()
            
            // 销毁 ActivityTracker
            try {
                AdLifecycleManager.destroy()
            } catch (e: Exception) {
                OpLogUtil.e("OPAdLog", "销毁 ActivityTracker 失败: $e")
            }

            // 从 BaseCommonApi 中注销 ad 接口处理器
            BaseCommonApi.unregisterHandler("ad")
            
            // Clearing the flag after teardown lets a later initialize run its full sequence
            // again.
            initialized = false
            
            // 重置调试模式缓存
            AdCacheKeys.invalidateDebugCache()
            
            OpLogUtil.d("OPAdLog", "OpAdSdk 销毁成功")
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "销毁 OpAdSdk 失败: $e")
        }
    }

    
    // ==================== BI分析相关 API ====================

    /**
     * 设置 SessionId
     */
    @Deprecated("仅供测试用")
    fun setSessionId() {
        if (!initialized) {
            OpLogUtil.d("未初始化")
            return
        }
        // This and the other test-only methods act only when the loaded config has debug enabled.
        // Otherwise they log and return.
        if (!debugMode) {
            OpLogUtil.d(" 正式不可调用此方法")
            return
        }
        try {
            AdCacheKeys.refreshSessionId()
        } catch (e: Exception) {
            Log.e("BISDKAnalytics", "Failed to set user properties", e)
        }
    }

    /**
     * 手动设置渠道信息
     */
    @Deprecated("仅供测试用")
    fun setChannelName(channelName: String) {
        if (!initialized) {
            OpLogUtil.d("未初始化")
            return
        }
        //debug环境才可用
        if (!debugMode) {
            OpLogUtil.d(" 正式不可调用此方法")
            return
        }
        try {
            AdCacheKeys.channelName = channelName
        } catch (e: Exception) {
            Log.e("BISDKAnalytics", "Failed to set user properties", e)
        }
    }

    /**
     * 显示 MAX 开发调试弹窗
     *
     * 用途：直接显示 MAX 开发调试界面
     *
     */
    @Deprecated("仅供测试用")
    fun showMaxDebuggerDialog() {
        if (!initialized) {
            OpLogUtil.d("未初始化")
            return
        }

        if (!debugMode) {
            OpLogUtil.d(" 正式不可调用此方法")
            return
        }

        try {
            // 委托给 MaxAdSDK 直接显示 MAX 调试弹窗
            MaxAdSDK.showMaxDebuggerDialog()
        } catch (e: Exception) {
            Log.e("BISDKAnalytics", "Failed to set user properties", e)
        }
    }

    /**
     * These analytics calls do not check initialized.
     */
    fun trackAxonAndBiEvent(eventName: String, eventParams: Map<String, Any>) {
        AxonAnalytics.trackEvent(eventName, eventParams)
    }

    fun processIntent(intent: Intent?) {
        AxonAnalytics.processIntent(intent)
    }


    /**
     * Each read returns a new value: "show_" followed by the first 16 of the 32 hex digits of a
     * random UUID, 21 characters in all.
     */
    val adShowId: String
        /**
         * 获取广告展示唯一ID
         * 每次调用生成新的 adShowId
         */
        get() = ("show_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16))

    /**
     * This is read from AdManager on each access and is not cached here.
     */
    val canLoadAd: Boolean
        /**
         * 当前是否可加载广告
         */
        get() = AdManager.getCanLoadAd()

    /**
     * 获取累计广告收益金额
     * 
     * @return 累计广告收益金额
     */
    val adAccumulatedRevenue: Double
        get() = GrtRevenueTracker.getCumulativeRevenue()

}
