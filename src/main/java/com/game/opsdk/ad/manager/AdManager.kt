/*
 * Gates ad loading behind consent, MAX provider start-up and plan readiness, and offers the load,
 * show, ready-check and destroy calls to the game as a single process-wide object. initialize
 * builds the config manager and load coordinator, registers providers, starts the config fetch and
 * arms a 10 second fallback timer. canLoadAd is raised by UMP or Brazil consent callbacks, by
 * onConfigReady when consent already allows it, or by the fallback once the timer has expired, the
 * main Activity has resumed and plans exist. Each of these paths calls initProviderThenPreload,
 * which starts MAX initialization at most once at a time; startup preload fires once both
 * providerReady and a non-empty plan set hold. Public calls need initialize first, loadingStates
 * blocks a second load for the same ad unit while one is in flight, and destroy resets every flag
 * and replaces the scope so initialize can run again.
 */
package com.game.opsdk.ad.manager

import android.app.Activity
import android.app.Application
import android.view.ViewGroup

import com.game.opsdk.ad.cache.AdCacheManager
import com.game.opsdk.ad.config.AdConfigCollection
import com.game.opsdk.ad.config.AdProviderBootstrap
import com.game.opsdk.ad.core.AdRequest
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.dispatcher.AdAutoRequestScheduler
import com.game.opsdk.ad.dispatcher.AdRequestDispatcher
import com.game.opsdk.ad.loader.UnifiedAdLoader
import com.game.opsdk.ad.loader.coordinator.AdLoadCoordinator
import com.game.opsdk.ad.provider.AdProviderFactory
import com.game.opsdk.ad.provider.max.MaxAdProvider
import com.game.opsdk.ad.provider.max.MaxAdSDK
import com.game.opsdk.ad.report.AdEventReporter
import com.game.opsdk.ad.util.AdCallbackHelper
import com.game.opsdk.ad.util.AdRequestBuilder
import norrelia.BrazilConsent
import norrelia.ConsentManager
import analytics2.AdAppInfo
import com.game.opsdk.utils.OpSPUtils
import com.game.opsdk.utils.log.OpLogUtil
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

import java.lang.ref.WeakReference
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 广告管理器
 * 提供初始化、广告加载、展示、销毁等核心功能
 */
object AdManager {

    // 应用上下文
    var application: Application? = null


    // 当前 Activity 引用（用于广告展示）
    internal var activityRef: WeakReference<Activity>? = null

    // 是否已初始化
    private var initialized = false

    // 配置管理器
    var configManager: AdConfigManager? = null
        /**
         * Created in initialize and set to null in destroy, so callers outside this object must
         * handle null.
         */
        private set

    // 广告组加载协调器
    var loadCoordinator: AdLoadCoordinator? = null
        /**
         * Shares the loaders map with this object, so loaders it holds are the ones isAdReady and
         * destroyAd look up.
         */
        private set

    /**
     * Filled lazily by getConsentManager and then reused for later consent calls.
     */
    private var consentManager: ConsentManager? = null

    // 是否已允许加载广告（合规放行或兜底超时后置为 true）
    private val canLoadAd = AtomicBoolean(false)
    // 已缓存的广告ID集合
    private val cachedAdUnitIds = LinkedHashSet<String>()
    // 广告加载器缓存 (adUnitId -> loader)
    private val loaders = mutableMapOf<String, UnifiedAdLoader>()
    // 加载状态记录 (adUnitId -> isLoading)
    private val loadingStates = ConcurrentHashMap<String, Boolean>()
    // 各广告类型的加载计划
    private val planManager = AdPlanManager()
    /**
     * Becomes true only after the MAX provider is initialized and its ad factories are registered;
     * triggerPreloadIfReady does nothing until then.
     */
    private val providerReady = AtomicBoolean(false)
    /**
     * Keeps a second initialization coroutine from starting. The finally block in
     * runInitAndPreload clears it when initialization did not succeed, so a later trigger can
     * retry; after success it stays true until destroy.
     */
    private val providerInitializing = AtomicBoolean(false)
    /**
     * Lets startup preload run at most once between initialize and destroy, even though both the
     * provider side and the config side try to trigger it.
     */
    private val preloadTriggered = AtomicBoolean(false)


    /**
     * Returns true when a usable MAX provider exists with factories registered. An already
     * initialized provider returns at once; an empty maxKey or a null maxConfig returns false
     * without creating anything. Otherwise the provider is created on the main thread, and if the
     * SDK is not initialized yet, the method waits for MaxAdSDK.waitForInitialization on the IO
     * dispatcher and gives up on false.
     */
    private suspend fun initAdProviderIfNeeded(application: Application): Boolean {
        val existingProvider = AdProviderFactory.getProvider("max", null)
        if (existingProvider is MaxAdProvider && existingProvider.isInitialized()) {
            OpLogUtil.d("OPAdLog", "MaxAdProvider 已初始化，跳过")
            return true
        }
        val key = AdAppInfo.maxKey
        if (key.isNullOrEmpty()) {
            OpLogUtil.w("OPAdLog", "maxKey 为空，跳过 MaxAdProvider 初始化（等变现配置）")
            return false
        }
        val adConfig = AdAppInfo.maxConfig
        if (adConfig == null) {
            OpLogUtil.w("OPAdLog", "maxConfig 为空，跳过 MaxAdProvider 初始化")
            return false
        }
        // A factory result that is not a MaxAdProvider becomes null through the safe cast and ends
        // with false.
        val provider = withContext(Dispatchers.Main) {
            AdProviderFactory.createProvider(application, adConfig) as? MaxAdProvider
        }
        if (provider == null) {
            OpLogUtil.e("OPAdLog", "创建 MaxAdProvider 失败")
            return false
        }
        // Factories are registered on the main thread in both the already-initialized path and the
        // waited path below.
        if (provider.isInitialized()) {
            withContext(Dispatchers.Main) {
                provider.registerAdFactories()
            }
            return true
        }
        val initOk = withContext(Dispatchers.IO) {
            MaxAdSDK.waitForInitialization()
        }
        if (!initOk) {
            OpLogUtil.e("OPAdLog", "[AD-MAX] MAX SDK 初始化超时或失败，取消本次预加载")
            return false
        }
        withContext(Dispatchers.Main) {
            provider.registerAdFactories()
        }
        OpLogUtil.d("OPAdLog", "MaxAdProvider 初始化完成")
        return true
    }

    /**
     * 初始化 Max Provider 后触发预加载；
     * 初始化超时则等待 SDK 就绪后补充预加载
     */
    private suspend fun runInitAndPreload(app: Application) {
        // The finally block runs on success, on failure and on cancellation, so the initializing
        // flag cannot stay stuck after a failed attempt.
        try {
            // ---- AppLovin Max SDK 的初始化 ----
            if (AdAppInfo.maxKey.isNullOrEmpty()) {
                OpLogUtil.w("OPAdLog", "[AD-MAX] maxKey 在启动初始化前变为空，释放后等待配置回调")
            } else {
                val initResult = initAdProviderIfNeeded(app)
                if (initResult){
                    providerReady.set(true)
                    withContext(Dispatchers.Main) { triggerPreloadIfReady() }
                }else{
                    // A provider already registered under "max" means creation got that far, so
                    // instead of giving up the coroutine waits on MaxAdSDK.awaitInitialized and,
                    // if that succeeds, registers factories and marks the provider ready late.
                    // Without a provider there is nothing to wait for.
                    val existingProvider = AdProviderFactory.getProvider("max", null)
                    if (existingProvider != null){
                        OpLogUtil.w("OPAdLog", "[AD-MAX] MAX SDK 初始化超时，后台等待网络恢复后自动补充预加载")
                        val initSuccess = MaxAdSDK.awaitInitialized()
                        if (initSuccess){
                            val provider = AdProviderFactory.getProvider("max", null) as? MaxAdProvider
                            if (provider != null){
                                withContext(Dispatchers.Main) { provider.registerAdFactories() }
                                OpLogUtil.d("OPAdLog", "[AD-MAX] MAX SDK 延迟就绪，触发预加载")
                                providerReady.set(true)
                                withContext(Dispatchers.Main) { triggerPreloadIfReady() }
                            }
                        }
                    }else{
                        OpLogUtil.e("OPAdLog", "[AD-MAX] MaxAdProvider 创建失败，不进入网络恢复等待；配置变更后可再试")
                    }
                }
            }
        } finally {
            // Only a failed attempt clears providerInitializing; a successful one leaves it set,
            // which together with providerReady sends later calls straight to
            // triggerPreloadIfReady.
            if (!providerReady.get()) {
                providerInitializing.set(false)
            }
        }
    }

    /**
     * Returns null until initialize has set application. Otherwise it reuses the cached field,
     * then the shared ConsentManager.instance, and creates one only inside the lock on
     * ConsentManager.Companion, with a second null check, so two threads cannot both create an
     * instance.
     */
    private fun getConsentManager(): ConsentManager? {
        val app = application ?: return null
        consentManager?.let { return it }
        val manager = ConsentManager.instance ?: synchronized(ConsentManager.Companion) {
            ConsentManager.instance ?: ConsentManager(app).also { ConsentManager.instance = it }
        }
        consentManager = manager
        return manager
    }

    /**
     * 初始化变现（前提：maxKey 已缓存/下发，来源网络或本地回退）
     * maxKey 为空时跳过。
     */
    private fun initProviderThenPreload() {
        // With the provider already ready, only the preload check runs. The compareAndSet lets
        // exactly one caller launch the coroutine; callers that arrive while it runs are logged
        // and dropped.
        val app = application ?: return
        if (providerReady.get()) {
            triggerPreloadIfReady()
            return
        }
        val key = AdAppInfo.maxKey
        if (key.isNullOrEmpty()) {
            OpLogUtil.w("OPAdLog", "[AD-MAX] maxKey 未就绪，跳过本次初始化，等待配置（网络/5s 本地回退）到达后由 onConfigReady 补初始化")
            return
        }
        if (!providerInitializing.compareAndSet(false, true)) {
            OpLogUtil.d("OPAdLog", "[AD-MAX] Max 初始化已在进行中，跳过重复调用")
            return
        }
        // Runs on the IO scope; its SupervisorJob keeps a failure here from cancelling other
        // coroutines on the same scope.
        scope.launch { runInitAndPreload(app) }
    }

    /**
     * 兜底条件检查：超时且主 Activity 已恢复、计划已就绪时，
     * 放行 canLoadAd 并初始化 Max
     */
    private fun checkAndTriggerFallback() {
        // All four conditions must hold at once, and they become true in any order, so each event
        // that changes one of them calls this method again. Example: the timer ends at 10 s while
        // the main Activity resumes at 12 s; the check from the timer returns early and the check
        // from onMainActivityResumed passes.
        if (canLoadAd.get()) return
        if (!fallbackTimedOut.get()) return
        if (!mainActivityResumed.get()) return
        if (planManager.plans.isEmpty()) return
        // getAndSet lets only one caller through if a consent callback raised canLoadAd between
        // the first check and here.
        if (canLoadAd.getAndSet(true)) return
        OpLogUtil.w("OPAdLog", "[Fallback] 10s 超时兜底：canLoadAd + Max 初始化 + 预加载")
        initProviderThenPreload()
    }


    /**
     * Called from the provider side and from the config side; whichever satisfies its condition
     * second starts the preload, and the compareAndSet keeps a repeat call from preloading again.
     */
    private fun triggerPreloadIfReady() {
        if (!providerReady.get()) return
        if (planManager.plans.isEmpty()) return
        if (!preloadTriggered.compareAndSet(false, true)) return
        OpLogUtil.d("OPAdLog", "两个条件均已满足（Max 已初始化 + 计划已就绪），开始启动预加载")
        AdStartupPreloader(planManager).preloadOnStartup()
    }
    // 10 秒兜底超时：超时且主 Activity 已 Resumed 后触发 canLoadAd
    private const val fallbackTimeoutMillis = 10_000L
    private val fallbackTimedOut = AtomicBoolean(false)
    private val mainActivityResumed = AtomicBoolean(false)

    /**
     * 配置就绪回调（无论首启还是网络恢复）
     * 同意已放行但 Max 未初始化 → initProviderThenPreload（含 preload）；否则 triggerPreloadIfReady。
     * 随后检查兜底条件。
     */
    private fun onConfigReady() {
        // Uses set instead of getAndSet, so initialization is attempted even when canLoadAd is
        // already true; initProviderThenPreload's own flags keep this from starting a second
        // initialization.
        if (!providerReady.get() && BrazilConsent.shouldNotifyCanLoadAd()) {
            OpLogUtil.d("OPAdLog", "配置就绪且同意已放行，补初始化 Max Provider")
            canLoadAd.set(true)
            initProviderThenPreload()
        } else {
            triggerPreloadIfReady()
        }
        // Plans may have become non-empty only now, which can complete the fallback conditions.
        checkAndTriggerFallback()
    }

    fun getCanLoadAd(): Boolean = canLoadAd.get()

    /**
     * The delay runs on the scope, so destroy cancels a pending timer; the check after the delay
     * is moved to the main thread. The resume callback is installed here and cleared in destroy.
     */
    fun startFallbackMonitor() {
        scope.launch {
            delay(fallbackTimeoutMillis)
            fallbackTimedOut.set(true)
            withContext(Dispatchers.Main) {
                checkAndTriggerFallback()
            }
        }
        AdLifecycleManager.onMainActivityResumedCallback = {
            onMainActivityResumed()
        }
    }

    private fun onMainActivityResumed() {
        mainActivityResumed.set(true)
        checkAndTriggerFallback()
    }

    /**
     * Skips ad units that are already loading. It prefers the Activity tracked by
     * AdLifecycleManager and falls back to the last Activity given to loadAd or showAd; with
     * neither, or when the builder returns null, no load starts.
     */
    private fun triggerLoadIfNotCached(adType: AdType, adUnitId: String, pos: String?, adShowId: String?) {
        OpLogUtil.d("OPAdLog", "isReady 为 false 且 sendEvent 为 true 时触发一次加载")
        // 已有进行中的加载，不重复启动
        if (isLoading(adUnitId)) {
            OpLogUtil.d("OPAdLog", "广告未缓存但已有进行中的加载，跳过: $adUnitId")
            return
        }
        // 1. 获取 Activity 用于加载广告
        val activity = (AdLifecycleManager.currentActivity).let { it } ?: activityRef?.get()
        if (activity == null) {
            OpLogUtil.w("OPAdLog", "广告未缓存但无可用 Activity，无法加载: $adUnitId")
            return
        }
        OpLogUtil.d("OPAdLog", "广告未缓存且 sendEvent=true，触发加载: adUnitId=$adUnitId, adType=$adType")
        val request = AdRequestBuilder.buildLoadRequest(
            adType = adType,
            activity = activity,
            position = pos,
            adShowId = adShowId,
            adUnitId = adUnitId
        )
        if (request == null) return
        loadAd(request)
    }

    /**
     * 初始化广告并自动加载所有广告类型
     * @param application Application 上下文
     */
    fun initialize(application: Application, adConfigCollection: AdConfigCollection? = null) {
        // A second call does nothing until destroy has cleared initialized.
        if (initialized) {
            OpLogUtil.w("OPAdLog", "AdManager 已初始化")
            return
        }
        this.application = application

        // 1. 先初始化配置系统
        configManager = AdConfigManager(application, planManager, adConfigCollection?.isDebug ?: false)
        // configManager was assigned on the line above. The loaders map handed over here is the
        // same instance that isAdReady, destroyAd and destroy use.
        loadCoordinator = AdLoadCoordinator(configManager!!, loaders, application)

        // 2. 注册内置广告源
        AdProviderBootstrap.initProviders(adConfigCollection)

        initialized = true
        OpLogUtil.d("OPAdLog", "AdManager 初始化完成")

        // 3. 配置就绪回调：无论首启还是网络恢复，都走 onConfigReady
        configManager?.onConfigReady = { onConfigReady() }
        configManager?.startupFetch()
        // 4. canLoadAd 兜底监控
        startFallbackMonitor()
    }

    /**
     * 销毁广告管理器
     */
    fun destroy() {
        // 销毁所有广告加载器
        loaders.values.forEach { it.destroy() }
        loaders.clear()

        // 销毁所有 Provider
        AdProviderFactory.destroyAll()

        AdAppInfo.appKey = ""

        AdAutoRequestScheduler.destroy()
        activityRef = null
        cachedAdUnitIds.clear()
        application = null
        configManager = null
        loadCoordinator = null
        planManager.updatePlans(emptyMap())
        loadingStates.clear()
        // A cancelled scope cannot run new coroutines, so a fresh IO scope with a new
        // SupervisorJob replaces it for the next initialize.
        scope.cancel()
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        providerReady.set(false)
        canLoadAd.set(false)
        providerInitializing.set(false)
        preloadTriggered.set(false)
        fallbackTimedOut.set(false)
        mainActivityResumed.set(false)
        AdLifecycleManager.onMainActivityResumedCallback = null

        initialized = false
        OpLogUtil.d("OPAdLog", "AdManager 已销毁")
    }

    /**
     * A var only because destroy swaps in a new scope after cancelling the old one.
     */
    private var scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // ==================== Public API ====================

    /**
     * 加载广告（统一入口）
     * @param callback 加载结果回调
     * @return 是否成功启动加载流程
     */
    fun loadAd(
        request: AdRequest,
        callback: ((Boolean) -> Unit)? = null
    ): Boolean {
        // Every failure path calls the callback with false, so a caller waiting on it is always
        // answered when loadAd returns false.
        if (!initialized) {
            OpLogUtil.e("OPAdLog", "AdManager 未初始化")
            callback?.invoke(false)
            return false
        }

        // 1. 若 adUnitId 为空，从计划中获取
        val resolvedRequest = if (request.adUnitId.isBlank()) {
            val plan = planManager.getPlan(request.adType)
            if (plan == null) {
                OpLogUtil.w("OPAdLoad", "${request.adType.displayName} 计划尚未就绪，无法加载")
                callback?.invoke(false)
                return false
            }
            request.copy(adUnitId = plan.adUnitId)
        } else {
            request
        }

        // 2. 检查是否有进行中的加载请求
        val adUnitId = resolvedRequest.adUnitId
        // The in-flight check uses the resolved id, so two requests that both resolve to the same
        // plan id do not load in parallel.
        if (isLoading(adUnitId)) {
            OpLogUtil.d("OPAdLoad", "当前有进行中的加载请求，跳过本次加载: $adUnitId")
            callback?.invoke(false)
            return false
        }

        // 3. 更新 Activity 引用
        resolvedRequest.activity?.let { activityRef = WeakReference(it) }

        // 4. 启动加载
        val coordinator = loadCoordinator
        if (coordinator == null) {
            OpLogUtil.e("OPAdLoad", "加载协调器未初始化")
            callback?.invoke(false)
            return false
        }
        OpLogUtil.d("OPAdLoad", "加载广告 ${request.adType.displayName} adUnitId=$adUnitId")
        // true only means the request was passed to the coordinator; whether the ad loaded is left
        // to the coordinator and the callback.
        coordinator.loadAdWithConfig(resolvedRequest, callback)
        return true
    }

    /**
     * 展示广告
     * @param request 加载请求
     * @return 是否成功触发展示
     */
    fun showAd(request: AdRequest): Boolean {
        // Needs an Activity in the request, which also becomes the new activityRef.
        if (!initialized) {
            OpLogUtil.e("OPAdShow", "AdManager 未初始化")
            return false
        }

        val adUnitId = request.adUnitId
        val activity = request.activity
        if (activity == null) {
            OpLogUtil.e("OPAdShow", "展示广告需要 Activity")
            return false
        }
        activityRef = WeakReference(activity)
        // 通知游戏侧广告收益展示数据
        OpLogUtil.d("OPAdShow", " [GRT-IR] show广告时机的时候 -> 发送给unity广告价格展示的 数据")
        AdCallbackHelper.notifyGameAdRevenueGetSP()
        // Clears any in-flight mark for this unit so that a stale mark cannot block the next
        // reload or sendEvent load.
        setLoading(adUnitId, false)

        // 3. 显示广告
        return AdBiddingManager.showAdWithBidding(
            adType = request.adType,
            activity = activity,
            adUnitId = adUnitId,
            adShowId = request.adShowId,
            position = request.position,
            fallbackShow = {
                logCacheMiss(adUnitId)
            }
        )
    }

    /**
     * Always returns false after logging, so it serves as a "not shown" result.
     */
    private fun logCacheMiss(adUnitId: String): Boolean {
        OpLogUtil.d("OPAdShow", "未找到缓存广告: $adUnitId，返回 false")
        return false
    }


    /**
     * 检查广告是否准备好
     * @param adType 广告类型
     * @param adUnitId 广告单元 ID
     * @param sendEvent 是否触发缺失加载（默认 false）
     * @param pos 广告位置标识（可选，加载时使用，默认为 null）
     * @param adShowId 关联的展示事件ID（可选，用于展示时上报事件，默认为 null）
     * @return 广告是否准备好
     */
    fun isAdReady(
        adType: AdType,
        adUnitId: String,
        sendEvent: Boolean = false,
        pos: String? = null,
        adShowId: String? = null
    ): Boolean {
        if (!initialized) {
            OpLogUtil.e("OPAdLog", "AdManager 未初始化")
            return false
        }

        // A loader registered for this ad unit is asked first; only when none exists does the
        // shared AdCacheManager answer.
        val loader = loaders[adUnitId]
        val isReady = loader?.isAdReady(adUnitId, adType, sendEvent, pos, adShowId)
            ?: AdCacheManager.hasCachedAd(adUnitId, adType, sendEvent, pos, adShowId)

        // sendEvent=true 且 isReady=false 且非 banner 时触发一次加载
        if (!isReady && sendEvent && adType != AdType.BANNER) {
            triggerLoadIfNotCached(adType, adUnitId, pos, adShowId)
        }

        return isReady
    }

    /**
     * 创建 Banner 广告视图
     * Banner 广告需要绑定到容器，使用 SDK 原生逻辑处理
     *
     * @param request 广告请求（activity 必填）
     * @param container 广告容器
     * @return 是否创建成功
     */
    fun createBannerView(request: AdRequest, container: ViewGroup): Boolean {
        if (!initialized) {
            OpLogUtil.e("OPAdLog", "AdManager 未初始化")
            return false
        }

        val adUnitId = request.adUnitId
        val activity = request.activity
        if (activity == null) {
            OpLogUtil.e("OPAdLog", "创建横幅广告视图需要 Activity")
            return false
        }

        // 将 container 放入 extras
        val newExtras = request.extras?.toMutableMap() ?: mutableMapOf()
        newExtras["container"] = container
        val newRequest = request.copy(extras = newExtras)

        // 使用统一 loadAd 方法，通过 onLoadResult 回调处理结果
        return loadAd(newRequest) { success ->
            onBannerLoadResult(adUnitId, success)
        }
    }

    /**
     * 处理 Banner 广告加载结果
     * @param adUnitId 广告单元 ID
     * @param success 是否加载成功
     */
    private fun onBannerLoadResult(adUnitId: String, success: Boolean) {
        if (success) {
            OpLogUtil.d("OPAdLog", "横幅广告加载已启动: $adUnitId")
        } else {
            OpLogUtil.e("OPAdLog", "横幅广告加载失败: $adUnitId")
        }
    }

    /**
     * 关闭 Banner 广告（仅关闭 Banner，其他广告类型请使用 destroyAd）
     *
     * @param adUnitId 广告单元 ID
     */
    fun closeBanner(adUnitId: String) {
        // Clears the loading mark first so that a banner closed during loading does not block the
        // next load of that unit.
        if (!initialized) return
        setLoading(adUnitId, false)
        AdRequestDispatcher.destroyBanner(adUnitId)
    }

    /**
     * 清除广告缓存记录
     * @param adUnitId 广告单元 ID，为 null 时清除全部
     */
    fun clearCache(adUnitId: String? = null) {
        // Only changes cachedAdUnitIds; loaders and AdCacheManager are not touched.
        if (adUnitId != null) {
            cachedAdUnitIds.remove(adUnitId)
        } else {
            cachedAdUnitIds.clear()
        }
        OpLogUtil.d("OPAdLog", "广告缓存已清除: ${adUnitId ?: "全部"}")
    }

    // ==================== Consent 相关方法 ====================

    private fun onConsentInfoUpdated(googleMobileAdsConsentManager: ConsentManager): Unit {
        // Stores the EEA flag together with a "has cached" marker, so presentPrivacyUpdateForm can
        // tell a stored false apart from never having stored anything.
        val isPrivacyOptionsRequired = googleMobileAdsConsentManager.isPrivacyOptionsRequired()
        OpSPUtils.getInstance().apply {
            putBoolean("ump_in_eea_has_cached", true)
            putBoolean("ump_in_eea", isPrivacyOptionsRequired)
        }
        AdCallbackHelper.notifyGameInEea(isPrivacyOptionsRequired)

    }

    /**
     * Any form error is reported, then the game receives canRequestAds and the consent status
     * whether or not an error occurred.
     */
    private fun onUmpResult(googleMobileAdsConsentManager: ConsentManager, isInfoUpdate: Boolean, formError: FormError?): Unit {
        if (formError != null) {
            OpLogUtil.d("OPAdLog", "UMP: ${if(isInfoUpdate) "信息更新" else "表单"} ${formError.errorCode}: ${formError.message}")
            AdEventReporter.reportAdUmpErrorEvent(emptyMap())
        }
        val isPrivacyOptionsRequired = googleMobileAdsConsentManager.isPrivacyOptionsRequired()
        val consentInfo = googleMobileAdsConsentManager.getConsentInformation()
            // 通知游戏侧 UMP 流程已完成，携带 canRequestAds 和 ConsentStatus
        AdCallbackHelper.onUmpFlowComplete(
            isPrivacyOptionsRequired,
            isInfoUpdate,
            formError,
            consentInfo.canRequestAds(),
            consentInfo.consentStatus.toString()
        )
        // This equals "formError != null || isInfoUpdate". It is false only for an error-free
        // result that did not come from the info-update step. canLocal is then true if UMP allows
        // requests or mayShowLocal holds.
        val mayShowLocal = !(formError == null && !isInfoUpdate)
        val canLocal = consentInfo.canRequestAds() || mayShowLocal
        // Example: an error-free form result with canRequestAds false gives canLocal false.
        // Loading is enabled below only when BrazilConsent now allows it and canLoadAd was still
        // false, so a repeat UMP result does not start initialization again.
        BrazilConsent.onUmpFlowCompleted(canLocal)
        if (!BrazilConsent.shouldNotifyCanLoadAd()) return
        if (canLoadAd.getAndSet(true)) return
        initProviderThenPreload()
    }

    /**
     * 展示隐私选项表单（供游戏侧按钮调用）
     */
    fun presentPrivacyOptionsForm() {
        if (!initialized) {
            OpLogUtil.d("presentPrivacyOptionsForm : 还没有初始化 ")
            return
        }

        OpLogUtil.d("OPAdLog", " 隐私弹窗开始展示  ")
        // Needs both initialize and a current Activity; the consent manager is only checked for
        // presence, and the form is shown through UserMessagingPlatform directly.
        val activity = AdLifecycleManager.currentActivity
        if (activity == null) {
            OpLogUtil.d("OPAdLog","当前没有活动")
            return
        }
        val googleMobileAdsConsentManager = getConsentManager()
        googleMobileAdsConsentManager?.let { manager ->
            UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError -> onPrivacyFormDismissed(formError) }
        }
    }

    /**
     * 走 UMP 同意流程（先用本地 inEea 缓存通知游戏侧）
     */
    fun presentPrivacyUpdateForm() {
        if (!initialized) {
            OpLogUtil.d("presentPrivacyOptionsForm : 还没有初始化 ")
            return
        }

        // Three states: null when nothing was ever stored, otherwise the stored EEA value.
        val cachedInEea: Boolean? = if (!OpSPUtils.getInstance().getBoolean("ump_in_eea_has_cached", false)) {
            null
        } else {
            OpSPUtils.getInstance().getBoolean("ump_in_eea", false)
        }
        // The cached value reaches the game at once, but the consent request below still runs and
        // can change the stored flags.
        if (cachedInEea != null) {
            OpLogUtil.d("OPAdLog", "UMP 使用本地 inEea 缓存，跳过 UMP 初始化: inEea=$cachedInEea")
            AdCallbackHelper.notifyGameInEea(cachedInEea)
        }

        OpLogUtil.d("OPAdLog", " 隐私弹窗开始展示  ")
        val activity = AdLifecycleManager.currentActivity
        if (activity == null) {
            OpLogUtil.d("OPAdLog", "当前没有活动")
            return
        }
        val googleMobileAdsConsentManager = getConsentManager() ?: return
        // The second argument routes the consent result to onUmpResult, and the trailing lambda
        // refreshes the cached EEA flags through onConsentInfoUpdated.
        googleMobileAdsConsentManager.requestConsentInfo(
            activity,
            { isInfoUpdate, formError -> onUmpResult(googleMobileAdsConsentManager, isInfoUpdate, formError) }
        ) {
            onConsentInfoUpdated(googleMobileAdsConsentManager)
        }
    }

    /**
     * 巴西合规：游戏侧上报是否已询问 + 是否已给出同意/拒绝。用于与 UMP 同意合并后通知游戏侧。
     */
    fun hasBrazilConsentBeenAsked(hasShownConsentDialog: Boolean, isConsentChoiceMade: Boolean): Boolean {
        // Always returns BrazilConsent's answer; raising canLoadAd and starting initialization are
        // side effects that happen only the first time consent allows loading.
        val mayShowSdk = BrazilConsent.onBrazilConsentAsked(hasShownConsentDialog, isConsentChoiceMade)
        if (!BrazilConsent.shouldNotifyCanLoadAd()) return mayShowSdk
        if (canLoadAd.getAndSet(true)) return mayShowSdk
        initProviderThenPreload()
        return mayShowSdk
    }

    /**
     * 巴西合规：游戏侧二选一后的结果。
     */
    fun userBrazilConsentResult(isConsentChoiceMade : Boolean): Unit {
        // Same gate as the other consent paths: canLoadAd goes from false to true only once, and
        // only that transition starts initialization.
        BrazilConsent.onUserBrazilConsentResult(isConsentChoiceMade)
        if (!BrazilConsent.shouldNotifyCanLoadAd()) return
        if (canLoadAd.getAndSet(true)) return
        initProviderThenPreload()
    }

    /**
     * 判断是否需要显示隐私选项按钮
     * @return 是否需要显示 隐私选项 按钮
     */
    fun isPrivacyOptionsRequired(): Boolean {
        // Without a consent manager the safe calls yield null, which compares unequal to REQUIRED,
        // so the result is false.
        if (!initialized) {
            OpLogUtil.d("判断是否需要显示 隐私选项 按钮 ，还没有初始化 ")
            return false
        }
        OpLogUtil.d("googleMobileAdsConsentManager : $consentManager ")
        return getConsentManager()?.getConsentInformation()?.privacyOptionsRequirementStatus ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }



    /**
     * A failed form is reported with an empty parameter map.
     */
    private fun onPrivacyFormDismissed(formError: FormError?) {
        // 隐私弹窗关闭，失败时上报 UMP 错误事件
        if (formError == null) {
            OpLogUtil.d("OPAdLog", "隐私弹窗展示成功  ")
        } else {
            OpLogUtil.d("OPAdLog", "隐私弹窗展示失败  ")
            AdEventReporter.reportAdUmpErrorEvent(emptyMap())
        }
    }

    // 重新加载广告（可指定 adUnitId）
    fun reloadAd(adType: AdType, activity: Activity, adUnitId: String? = null): Boolean {
        // Only non-banner types reload. The in-flight check applies only when an adUnitId is
        // given; with null, loadAd resolves the id from the plan if the built request's id is
        // blank. The method returns true once a request build was attempted, whatever the builder
        // or loadAd returned.
        if (!initialized) {
            OpLogUtil.e("OPAdLog", "AdManager 未初始化")
            return false
        }
        // Banner 广告不支持自动重加载
        if (adType == AdType.BANNER) {
            OpLogUtil.d("OPAdLog", "Banner广告不开启自动请求: $adUnitId")
            return false
        }

        // 检查是否有进行中的加载请求
        if (adUnitId != null && isLoading(adUnitId)) {
            OpLogUtil.d("OPAdLog", "当前有进行中的加载请求，跳过本次重新加载: $adUnitId")
            return false
        }
        val request = AdRequestBuilder.buildLoadRequest(
            adType,
            activity,
            adUnitId = adUnitId,
        )
        OpLogUtil.d("OPAdLog","重新加载广告")
        request?.let { loadAd(request) }
        return true
    }

    // ==================== 加载状态管理方法 ====================

    /**
     * 检查指定广告ID是否正在加载中
     * 供外部模块使用，不需要访问内部变量
     * @param adUnitId 广告单元ID
     * @return true 表示正在加载中，false 表示未在加载
     */
    fun isLoading(adUnitId: String): Boolean {
        // An absent entry counts as not loading.
        return loadingStates[adUnitId] == true
    }

    /**
     * 设置指定广告ID的加载状态
     * 供外部模块（如 UnifiedAdLoader）调用，避免直接访问内部变量
     * @param adUnitId 广告单元ID
     * @param isLoading 是否正在加载
     */
    internal fun setLoading(adUnitId: String, isLoading: Boolean) {
        // false removes the entry instead of storing false, so the map only ever holds ad units
        // with a load in flight.
        if (isLoading) {
            loadingStates[adUnitId] = true
            OpLogUtil.d("OPAdLoad", "开始加载请求: $adUnitId")
        } else {
            loadingStates.remove(adUnitId)
            OpLogUtil.d("OPAdLoad", "结束加载请求: $adUnitId")
        }
    }

    // ==================== 其他方法 ====================

    /**
     * 销毁指定广告（整理 Loader 容器和 Banner 容器）
     * @param adType 广告类型
     * @param adUnitId 广告单元 ID
     */
    fun destroyAd(adType: AdType, adUnitId: String) {
        // Banner containers are removed through the dispatcher; the loader for any type is
        // destroyed and removed, while the loading mark for the unit stays as it was.
        if (!initialized) return

        // Banner 广告：移除容器并销毁
        if (adType == AdType.BANNER) {
            AdRequestDispatcher.destroyBanner(adUnitId)
        }
        // 销毁对应的 Loader
        val loader = loaders[adUnitId]
        if (loader != null) {
            loader.destroy()
            loaders.remove(adUnitId)
        }
    }

    /**
     * 是否已初始化
     */
    fun isInitialized(): Boolean = initialized

    /**
     * 从计划中获取广告 ID
     * @param adType 广告类型
     * @return 广告 ID，计划未就绪返回 null
     */
    fun getAdUnitIdFromPlan(adType: AdType): String? {
        // null when no plan exists yet for that ad type.
        return planManager.getPlan(adType)?.adUnitId
    }
}
