/*
 * Coordinates one ad load request by validating the unit ID, the network and the cached plan, then
 * running a per-unit UnifiedAdLoader and reducing its load callbacks to a single success or
 * failure for the caller. Every exit path shares one per-request AtomicBoolean, so the caller's
 * listener and callback fire at most once. Loader callbacks are sorted by arrival order into two
 * StateFlows, one for the floor-price waterfall stage and one for mediation. A coroutine on the
 * main dispatcher waits for the stages it needs and then reports. Loaders live in the injected
 * cache keyed by ad unit ID and are rebuilt when the plan ID changes, and after each non-banner
 * load an auto-request is rescheduled through AdAutoRequestScheduler.
 */
package com.game.opsdk.ad.loader.coordinator

import android.content.Context
import app.placeholder.AdValidator
import com.game.opsdk.ad.cache.AdCacheManager
import com.game.opsdk.ad.core.AdError
import com.game.opsdk.ad.core.AdListener
import com.game.opsdk.ad.core.AdRequest
import com.game.opsdk.ad.core.AdReward
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.dispatcher.AdAutoRequestScheduler
import com.game.opsdk.ad.loader.UnifiedAdLoader
import com.game.opsdk.ad.manager.AdConfigManager
import com.game.opsdk.ad.manager.AdLifecycleManager
import com.game.opsdk.ad.manager.AdManager
import com.game.opsdk.ad.model.AdEvent
import com.game.opsdk.ad.model.AdNetWorkSourceType
import com.game.opsdk.ad.model.OPAdData
import com.game.opsdk.ad.waterfall.EcpmCache
import com.game.opsdk.utils.log.OpLogUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * unifiedLoaderCache is supplied by the caller and written to here, so loaders created by one
 * request are reused by later requests for the same ad unit ID.
 */
class AdLoadCoordinator(
    private val configManager: AdConfigManager?,
    private val unifiedLoaderCache: MutableMap<String, UnifiedAdLoader>,
    private val context: Context?
) {
    /**
     * SupervisorJob stops one failed waiting coroutine from cancelling others on this scope, and
     * Dispatchers.Main means the wait and the final listener and callback calls run on the main
     * thread.
     */
    private val flowScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    
    /**
     * Marks the unit as loading, then runs three guards in order: blank ID, no network, no plan
     * for the ad type. Each guard clears the loading flag, reports failure through
     * invokeCallbackOnce and returns; if all pass, it hands off to continueLoadWithAdData with the
     * same once-flag.
     */
    fun loadAdWithConfig(
        request: AdRequest,
        callback: ((Boolean) -> Unit)?
    ) {
        val adUnitId = request.adUnitId
        // A fresh flag is made for each call and passed down every path; only the path that wins
        // compareAndSet notifies request.listener and callback.
        val callbackExecuted = AtomicBoolean(false)

        // This is set before validation, so every early return below must clear it; the normal
        // path clears it only when the final result is reported.
        AdManager.setLoading(adUnitId, true)

        OpLogUtil.d(
            "OPAdLog",
            "[AD-LOAD] ===== 广告加载请求 adType=${request.adType.typeName} adUnitId=$adUnitId adShowId=${request.adShowId} ====="
        )

        if (adUnitId.isNullOrBlank()) {
            OpLogUtil.w("OPAdLog", "广告位 ID 为空")
            AdManager.setLoading(adUnitId, false)
            OpLogUtil.e("OPAdLog", "[AD-LOAD] 无效的广告位 ID: $adUnitId")
            invokeCallbackOnce(callbackExecuted, request, callback, false, "无效的广告位 ID")
            return
        }

        if (!AdValidator.isNetworkAvailable(context)) {
            AdManager.setLoading(adUnitId, false)
            OpLogUtil.e("OPAdLog", "[AD-LOAD] 网络不可用，跳过加载: $adUnitId")
            invokeCallbackOnce(callbackExecuted, request, callback, false, "网络不可用")
            return
        }

        // The plan is looked up by ad type, not by adUnitId; the plan's own adUnitId is what keys
        // the floor-price cache and auto-request scheduling.
        val adData = configManager?.getAdData(request.adType)
        if (adData == null) {
            AdManager.setLoading(adUnitId, false)
            OpLogUtil.w(
                "OPAdLog",
                "[AD-LOAD] 内存计划尚未就绪 adType=${request.adType.typeName} adUnitId=$adUnitId"
            )
            invokeCallbackOnce(callbackExecuted, request, callback, false, "广告配置尚未就绪，请稍后重试")
            return
        }

        OpLogUtil.d(
            "OPAdLog",
            "[AD-LOAD] 内存计划命中 adType=${request.adType.typeName} planId=${adData.planId} planName=${adData.planName} placementId=${adData.adUnitId}"
        )
        continueLoadWithAdData(adData, request, callback, callbackExecuted)
    }
    
    private fun continueLoadWithAdData(
        adData: OPAdData,
        request: AdRequest,
        callback: ((Boolean) -> Unit)?,
        callbackExecuted: AtomicBoolean
    ) {
        val adUnitId = request.adUnitId
        // Writes the request's position and adShowId onto the instance returned by getAdData
        // rather than onto a copy, so the values stay on that object until the next request
        // overwrites them.
        adData.position = request.position
        adData.adShowId = request.adShowId

        OpLogUtil.d("OPAdLog","获取的配置数据:position= ${adData.position}  , adShowId=${adData.adShowId}")
        // Follows the same failure pattern as the guards in loadAdWithConfig: clear loading,
        // report once, stop.
        if (!AdValidator.isAdDataValid(adData)) {
            AdManager.setLoading(adUnitId, false)
            OpLogUtil.e("OPAdLog", "广告数据状态无效: $adUnitId, status=${adData.status}")
            invokeCallbackOnce(callbackExecuted, request, callback, false, "广告数据状态无效")
            return
        }

        OpLogUtil.d("OPAdLog", "使用统一加载器: $adUnitId")
        loadWithUnifiedLoader(adData, request, callback, callbackExecuted)
    }
    
    /**
     * Starts the waiting coroutine first, then the loader, then auto-request scheduling. Because
     * the flows are StateFlows that hold their latest value, results written before the coroutine
     * begins collecting are still seen, so fast callbacks are not lost.
     */
    private fun loadWithUnifiedLoader(
        adData: OPAdData,
        request: AdRequest,
        callback: ((Boolean) -> Unit)?,
        callbackExecuted: AtomicBoolean
    ) {
        val adUnitId = request.adUnitId
        // The caller's listener is kept aside here; the loader only sees internalListener, and
        // this listener later receives only the single reduced outcome.
        val listener = request.listener

        //判断是否需要走底价队列（Waterfall）
        val isWaterfallEnabled  =   getIsWaterfallEnabled(adData,request.adType)

        // 等待 Flow 来对齐完成
        val waterfallFlow = MutableStateFlow<StageResult?>(null)
        // Each flow holds null until its stage reports, and a non-null value marks that stage
        // done. When the waterfall is disabled, waterfallFlow is never read.
        val mediationFlow = MutableStateFlow<StageResult?>(null)
        // 启动协程等待两个阶段完成后打开桶
        flowScope.launch {
            try {
                // 根据是否启用底价队列，决定等待哪些阶段
                val finalResult = if (isWaterfallEnabled) {
                    // combine emits whenever either flow changes and maps to null until both are
                    // set. Waterfall fails and mediation succeeds gives the mediation result;
                    // waterfall succeeds and mediation fails gives the waterfall result; both fail
                    // gives the mediation result and its error.
                    OpLogUtil.d("OPAdLog", "等待 Waterfall 和 Mediation 两个阶段完成: $adUnitId")

                    // 使用 combine 等待两个阶段都完成，避免竞态条件
                    // 这确保了无论哪个阶段先初始化完成，都能被正确捕获
                    val combined = combine(waterfallFlow, mediationFlow) { waterfall, mediation ->
                        when {
                            // 两个都还没完成，等待
                            waterfall == null || mediation == null -> null
                            // 优先使用 Waterfall 的结果（如果它成功）
                            waterfall.success -> waterfall
                            // 否则使用 Mediation 的结果
                            else -> mediation
                        }
                    }

                    // 等待两个阶段都完成
                    combined.first { it != null }
                } else {
                    OpLogUtil.d("OPAdLog", "只等待 Mediation 阶段完成: $adUnitId")

                    // 只等待 Mediation 阶段完成
                    mediationFlow.first { it != null }
                }
                
                // 使用 compareAndSet 确保回调只执行一次
                if (callbackExecuted.compareAndSet(false, true)) {
                    // Loading is cleared only by the path that wins the once-flag here.
                    AdManager.setLoading(adUnitId, false)

                    OpLogUtil.d("OPAdLog", "桶已打开，整个流程完成: $adUnitId, waterfallEnabled=$isWaterfallEnabled, success=${finalResult?.success}")
                    
                    // first { it != null } already guarantees a value, so this null check only
                    // satisfies the nullable type.
                    if (finalResult != null && finalResult.success) {
                        // The zoneId passed on comes from the winning stage and need not equal
                        // adUnitId.
                        OpLogUtil.d("OPAdLog", "统一加载器广告加载成功（整个流程完成）: ${finalResult.zoneId}")
                        listener?.onAdLoaded(request.adType, finalResult.zoneId, null)
                        callback?.invoke(true)
                    } else {
                        // 两个阶段都失败，返回失败
                        val error = finalResult?.error ?: AdError(-1, "所有广告位加载失败")
                        OpLogUtil.e("OPAdLog", "统一加载器广告加载失败（整个流程完成）: $adUnitId, 错误: ${error.message}")
                        listener?.onAdLoadFailed(request.adType, adUnitId, error)
                        callback?.invoke(false)
                    }
                }
            } catch (e: Exception) {
                // Flow 异常处理
                OpLogUtil.e("OPAdLog", "Flow 处理异常: $adUnitId", e)
                // Unlike the normal path, this clears loading even when another path has already
                // claimed the once-flag.
                AdManager.setLoading(adUnitId, false)
                if (callbackExecuted.compareAndSet(false, true)) {
                    listener?.onAdLoadFailed(
                        request.adType, 
                        adUnitId, 
                        AdError(-1, "加载流程异常: ${e.message}")
                    )
                    callback?.invoke(false)
                }
            }
        }
        
        // 创建内部 listener 来跟踪两个阶段的完成情况
        // 关键：统一处理所有回调（成功和失败），根据回调顺序确定阶段，根据配置判断是否启用底价功能
        var callbackOrder = 0  // 回调顺序计数器：第一个回调是 Waterfall，第二个是 Mediation
        
        // Turns raw loader callbacks into stage results, and both success and failure callbacks
        // advance callbackOrder.
        val internalListener = object : AdListener {
            override fun onAdLoaded(type: AdType, zoneId: String, networkName: String?) {
                // callbackOrder is a local captured by this object and shared by both load
                // callbacks. With the waterfall enabled, the first callback becomes WATERFALL and
                // every later one MEDIATION; with it disabled, all become MEDIATION. A mediation
                // value written after the waiting coroutine has finished does not change the
                // reported outcome.
                callbackOrder++
                OpLogUtil.d("OPAdLog", "收到广告加载成功回调[$callbackOrder]: $zoneId, waterfallEnabled=$isWaterfallEnabled")
                
                val result = StageResult(zoneId, true, null)

                // 根据回调顺序和配置确定阶段
                val stage = when {
                    // 如果底价功能开启且是第一个回调，是 Waterfall
                    isWaterfallEnabled && callbackOrder == 1 -> LoadStage.WATERFALL
                    // 如果底价功能关闭，所有回调都是 Mediation
                    !isWaterfallEnabled -> LoadStage.MEDIATION
                    // 底价功能开启且是第二个回调，是 Mediation
                    else -> LoadStage.MEDIATION
                }
                
                // Only stores the result; the decision is made in the coroutine observing the
                // flows.
                handleStageCompleted(adUnitId, waterfallFlow, mediationFlow, stage, result)
            }
            
            override fun onAdLoadFailed(type: AdType, zoneId: String, error: AdError) {
                callbackOrder++
                OpLogUtil.d("OPAdLog", "收到广告加载失败回调[$callbackOrder]: $zoneId, waterfallEnabled=$isWaterfallEnabled, error=${error.message}")

                val result = StageResult(zoneId, false, error)

                // 根据回调顺序和配置确定阶段
                val stage = when {
                    // 如果底价功能开启且是第一个回调，是 Waterfall
                    isWaterfallEnabled && callbackOrder == 1 -> LoadStage.WATERFALL
                    // 如果底价功能关闭，所有回调都是 Mediation
                    !isWaterfallEnabled -> LoadStage.MEDIATION
                    // 底价功能开启且是第二个回调，是 Mediation
                    else -> LoadStage.MEDIATION
                }
                
                handleStageCompleted(adUnitId, waterfallFlow, mediationFlow, stage, result)
            }
            
            // These overrides only call the AdListener defaults, so display, click, revenue, close
            // and reward events are not forwarded to request.listener from this object.
            override fun onAdDisplayed(adType: AdType?, adUnitId: String?, networkName: String?) {
                super.onAdDisplayed(adType, adUnitId, networkName)
            }
            
            override fun onAdDisplayFailed(adType: AdType?, adUnitId: String?, error: AdError?) {
                super.onAdDisplayFailed(adType, adUnitId, error)
            }
            
            override fun onAdClicked(adType: AdType?, adUnitId: String?, networkName: String?) {
                super.onAdClicked(adType, adUnitId, networkName)
            }
            
            override fun onAdRevenue(adType: AdType?, adUnitId: String?, adEvent: AdEvent?) {
                super.onAdRevenue(adType, adUnitId, adEvent)
            }
            
            override fun onAdClosed(adType: AdType?, adUnitId: String?, networkName: String?) {
                super.onAdClosed(adType, adUnitId, networkName)
            }
            
            override fun onUserRewarded(adUnitId: String?, rewardItem: AdReward?) {
                super.onUserRewarded(adUnitId, rewardItem)
            }
        }
        
        // copy keeps every other request field and swaps only the listener.
        val internalRequest = request.copy(listener = internalListener)
        
        // 获取或创建加载器
        var loader = unifiedLoaderCache[adUnitId]
        
        // A new loader is built when none is cached for this unit or when its planId differs from
        // the current plan; otherwise the cached loader is reused.
        if (loader == null || loader.planId != adData.planId) {
            val currentPlanId = loader?.planId
            if (loader != null) {
                //计划变更时取消旧的自动请求任务
                OpLogUtil.d("OPAdLog", "[AD-LOAD] 计划已变更 ($currentPlanId → ${adData.planId})，停掉旧任务并重建加载器: $adUnitId")
                // The old loader's schedule is cancelled before replacement; for non-banner types,
                // proNextLoadAd below cancels and schedules again.
                AdAutoRequestScheduler.cancelAutoRequest(adUnitId,request.adType)
            }
            
            loader = UnifiedAdLoader(adData)
            unifiedLoaderCache[adUnitId] = loader
        }
        
        //启动加载
        val started = loader.loadAd(internalRequest)
        // After a false start the missing stages are filled with failures so the waiting coroutine
        // can finish, and stages already reported are left untouched. For example, with the
        // waterfall enabled and nothing reported, both flows get failures, combine picks the
        // mediation failure, and the caller gets onAdLoadFailed and false.
        if (!started) {
            OpLogUtil.e("OPAdLog", "统一加载器启动加载失败: $adUnitId, waterfallEnabled=$isWaterfallEnabled")
            // 启动失败时，根据配置设置对应的 flow 为失败状态
            if (isWaterfallEnabled) {
                // 底价功能开启时，两个阶段都需要处理
                if (waterfallFlow.value == null) {
                    handleStageCompleted(
                        adUnitId,
                        waterfallFlow,
                        mediationFlow,
                        LoadStage.WATERFALL,
                        StageResult(adUnitId, false, AdError(-1, "启动加载失败"))
                    )
                }
                
                if (mediationFlow.value == null) {
                    handleStageCompleted(
                        adUnitId,
                        waterfallFlow,
                        mediationFlow,
                        LoadStage.MEDIATION,
                        StageResult(adUnitId, false, AdError(-1, "启动加载失败"))
                    )
                }
            } else {
                // 底价功能关闭时，只需设置 Mediation 为失败
                if (mediationFlow.value == null) {
                    handleStageCompleted(
                        adUnitId,
                        waterfallFlow,
                        mediationFlow,
                        LoadStage.MEDIATION,
                        StageResult(adUnitId, false, AdError(-1, "启动加载失败"))
                    )
                }
            }
        }
        
        // Banners return before scheduling, but the waiting coroutine launched above still reports
        // their result as usual.
        if (request.adType == AdType.BANNER){
            OpLogUtil.d("OPAdLog", "Banner广告不开启自动请求: $adUnitId")
            return
        }
        
        //启动自动请求的任务
        proNextLoadAd(request.adType, adData, adData.adUnitConfigs.reqAutoT, adUnitId)
        
    }
    
    /**
     * 处理每个阶段完成（统一处理成功和失败）
     *
     * @param adUnitId 广告单元 ID
     * @param waterfallFlow Waterfall 阶段的等待状态
     * @param mediationFlow Mediation 阶段的等待状态
     * @param stage 当前阶段（WATERFALL 或 MEDIATION）
     * @param result 阶段结果（包含成功状态和可能的错误信息）
     */
    private fun handleStageCompleted(
        adUnitId: String?, 
        waterfallFlow: MutableStateFlow<StageResult?>, 
        mediationFlow: MutableStateFlow<StageResult?>, 
        stage: LoadStage, 
        result: StageResult) {
        
        // Writing a StateFlow value is what wakes the waiting coroutine, and a second write to the
        // same stage replaces the earlier value.
        OpLogUtil.d("OPAdLog", "阶段完成: stage=$stage, zoneId=${result.zoneId}, success=${result.success}, adUnitId=$adUnitId")
        
        when (stage) {
            LoadStage.WATERFALL -> {
                // Waterfall 阶段完成（无论成功还是失败）
                waterfallFlow.value = result
                OpLogUtil.d("OPAdLog", "Waterfall 阶段完成: ${result.zoneId}，等待 Mediation 阶段")
            }
            
            LoadStage.MEDIATION -> {
                // Mediation 阶段完成（成功或失败都打开桶）
                mediationFlow.value = result
                OpLogUtil.d("OPAdLog", "Mediation 阶段完成: ${result.zoneId}，准备打开桶")
            }
        }

    }
    
    //判断是否启用底价队列：横幅广告不启用；需有缓存底价、开启非竞价队列且存在非竞价广告源
    private fun getIsWaterfallEnabled(adData: OPAdData,adType: AdType = AdType.REWARDED): Boolean {
        //从缓存中获取最近的广告单元id的底价
        val lastCacheEcpm =   EcpmCache.getOrDefault(adData.adUnitId, 0.0)
        // Decision order: banner gives false; a cached eCPM of 0 or less (a missing entry defaults
        // to 0.0) gives false; a maxUsrLevelCtrl other than 1 gives false; otherwise the result is
        // true only if some waterfall entry's max networkType equals NON_BIDDER. For example, eCPM
        // 0.8, maxUsrLevelCtrl 1 and one NON_BIDDER entry give true.
        if(adType == AdType.BANNER) return false

        OpLogUtil.d("OPAdLog", "当前广告位底价: $lastCacheEcpm")
        
        // 检查是否有底价功能
        
        return if (lastCacheEcpm <= 0) {
            // 没有底价，只走非竞价队列（无论配置如何）
            false
        } else {
            //检查是否开启非竞价队列
            if (adData.adUnitConfigs.maxUsrLevelCtrl != 1){
                //没有开启非竞价队列，不走底价功能
                false
            }else{
                //检查是否有非竞价类型的广告
                val hasNonBidder = adData.adWaterfallList.any {
                    // it.max is nullable, so entries without a max never count as non-bidder.
                    it.max?.networkType == AdNetWorkSourceType.NON_BIDDER.value
                }
                
                OpLogUtil.d("OPAdLog", "是否有底价队列: $hasNonBidder" )
                hasNonBidder
            }
        }
    }
    /**
     * 统一回调触发入口，使用 AtomicBoolean 保证回调只执行一次。
     */
    private fun invokeCallbackOnce(
        callbackExecuted: AtomicBoolean,
        request: AdRequest,
        callback: ((Boolean) -> Unit)?,
        success: Boolean,
        errorMessage: String
    ) {
        // Returns without doing anything once another path has claimed the flag.
        if (!callbackExecuted.compareAndSet(false, true)) return
        // The success branch invokes only the callback, not the listener, but every caller shown
        // here passes false.
        if (success) {
            callback?.invoke(true)
        } else {
            request.listener?.onAdLoadFailed(
                request.adType,
                request.adUnitId,
                AdError(-1, errorMessage)
            )
            callback?.invoke(false)
        }
    }
    
    /**
     * 启动下次自动加载广告
     * @param adType 广告类型
     * @param adUnitId 广告位 ID
     */
    fun proNextLoadAd(adType: AdType, adData: OPAdData, reqAutoT: Int, adUnitId: String? = null){
        // 如果配置为 0 或小于等于 0，不启动自动请求
        if (adData.adUnitConfigs.reqAutoT <= 0){
            // The guard reads adData.adUnitConfigs.reqAutoT while the schedule uses the reqAutoT
            // argument; the one caller here passes that same field, so the two agree.
            OpLogUtil.d("OPAdLog", "自动请求时间间隔小于等于0，取消自动请求: adUnitId=${adData.adUnitId}, reqAutoT=${adData.adUnitConfigs.reqAutoT}")
            return
        }

        // Any earlier schedule for the same unit and type is cancelled before a new one is made.
        AdAutoRequestScheduler.cancelAutoRequest(adData.adUnitId,adType)
        OpLogUtil.d("OPAdLog", "启动自动加载的任务请求: adUnitId=$adUnitId, reqAutoT=${reqAutoT}秒")
        // The lambda's adData and adType parameters shadow the outer ones and are supplied by the
        // scheduler. A tick where the ad is showing or no activity exists returns without
        // reloading, and the interval is in seconds, as the log states.
        AdAutoRequestScheduler.scheduleAutoRequest(adData,adType,reqAutoT){adData,adType ->
            // 检查广告是否正在展示中，如果正在展示则跳过自动请求
            if (AdCacheManager.isAdShowing(adData.adUnitId, adType)) {
                OpLogUtil.d("OPAdLog", "广告正在展示中，跳过自动请求: adUnitId=${adData.adUnitId}, adType=$adType")
                return@scheduleAutoRequest
            }
            // 自动请求回调，重新加载广告
            OpLogUtil.d("OPAdLog", "自动请求广告: adUnitId=${adData.adUnitId}, adType=$adType")
            val activity = AdLifecycleManager.currentActivity
            if (activity != null) {
                // The reload goes through AdManager rather than calling this coordinator directly.
                AdManager.reloadAd(adType, activity, adData.adUnitId)
            } else {
                OpLogUtil.w("OPAdLog", "当前无可用 Activity，跳过自动请求: ${adData.adUnitId}")
            }
        }
    }

}
