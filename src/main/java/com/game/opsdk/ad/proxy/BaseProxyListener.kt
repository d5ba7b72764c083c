/*
 * Tracks the lifecycle of one ad placement for a proxy listener and turns lifecycle events into
 * analytics reports. Callers pass in the placement's OPAdData through setAdData, which also sets
 * the timeout, and can put a MaxAd in currentDataBean. reportEvent then merges the MaxAd details
 * into one shared AdEventContext, records request and show times, and makes the matching
 * AdEventReporter call. The context is built lazily by getOrCreateEventContext and is replaced by
 * copies as ids change. reset drops the context along with the timestamps, flags and timer, so the
 * next event rebuilds it from adData. Subclasses must supply onCountDownOver, which
 * invokeOnCountDownOver forwards to, while startCountDown hands this listener to a TimeoutTimer.
 */
package com.game.opsdk.ad.proxy

import android.os.CountDownTimer
import ad.analytics.events.AdEventContext
import ad.analytics.events.AdEventType
import ad.core.ExperimentParams
import ad.core.MaxAdInfo
import ad.core.TimeoutTimer
import com.applovin.mediation.MaxAd
import com.game.opsdk.ad.appharbr.OPAppHbrInitializer
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.manager.AdShowCountManager
import com.game.opsdk.ad.model.OPAdData
import com.game.opsdk.ad.report.AdEventReporter
import com.game.opsdk.ad.util.AdCallbackHelper
import com.game.opsdk.core.contract.AbParameterBridge
import com.game.opsdk.utils.log.OpLogUtil
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 代理监听器基类
 *
 * 提供通用的状态管理、事件上报和倒计时功能
 */
abstract class BaseProxyListener(
    private val adType: AdType,
    val placementId: String,
    val businessListener: Any?
) {
    // ==================== 状态管理 ====================
    val adShown = AtomicBoolean(false)
    /**
     * These status flags are shared with subclasses and outside callers, and nothing in this class
     * sets them to true; reset clears all six, and cancelCountDown clears isTimeout on its own.
     */
    val adClosed = AtomicBoolean(false)
    val adSkipped = AtomicBoolean(false)
    val adExposure = AtomicBoolean(false)
    val adError = AtomicBoolean(false)
    val isTimeout = AtomicBoolean(false)

    // ==================== 公共访问方法 ====================
    val publicAdType: AdType get() = adType
    val publicPlacementId: String get() = placementId
    val publicBusinessListener: Any? get() = businessListener

    // ==================== 事件上下文 ====================
    private var adData: OPAdData? = null
    /**
     * Every report reads this one context. Most updates replace it with a copy, but
     * appharbrShowState is written into the stored instance directly, so that value carries into
     * later events until the context is rebuilt or reset.
     */
    private var eventContext: AdEventContext? = null

    /**
     * An empty value means no zone id was set. getOrCreateEventContext then falls back to
     * placementId for adUnitId, while initializeEventContext passes the empty value through
     * unchanged.
     */
    private var adZoneId: String = "" // 广告位ID

    /**
     * Zero means the time was not recorded since construction or the last reset, and the duration
     * helpers return null in that case instead of an elapsed time.
     */
    private var requestStartTime: Long = 0
    private var showStartTime: Long = 0

    // ==================== 倒计时管理 ====================
    var timeoutPeriod: Long = 10000L
    /**
     * Only one timer is live at a time, because startCountDown cancels any earlier one before
     * building the next.
     */
    private var countDownTimer: CountDownTimer? = null

    // ==================== 当前数据保存 ====================
    var currentDataBean: Any? = null

    var platformType: Int = 2

    // ==================== 广告状态回调 ====================
    open fun onAdLoad() {}
    /**
     * These are default no-op hooks for subclasses to override; nothing in this class calls them.
     */
    open fun onAdError(errorCode: Int, errorMsg: String) {}

    // ==================== 事件上报方法 ====================

    /**
     * 上报广告事件
     *
     * 先用 MaxAd 信息更新 eventContext 并设置 adShowId，
     * 再按事件类型记录请求/展示时间、展示次数并上报
     */
    fun reportEvent(eventType: AdEventType, errorMsg: String = "", state: String = "-1") {
        // Any exception from building the context or from a reporter call is logged and swallowed,
        // so the caller never sees a failed report; context changes made before the failure are
        // kept.
        try {
            // 提取 MaxAd 详细信息并填充到 eventContext
            val maxAdInfo = extractMaxAdInfo(getMaxAd())
            // Fields the MaxAd lacks keep the context's current values, but currency and adValue
            // are always taken from the MaxAd whenever one is present.
            var currentContext = getOrCreateEventContext() // 确保有基础上下文

            // 如果获取到了 MaxAd 信息，更新 eventContext
            maxAdInfo?.let { adInfo ->
                currentContext = currentContext.copy(
                    secondaryNetwork = adInfo.secondaryNetwork ?: currentContext.secondaryNetwork,
                    secondaryAdUnitId = adInfo.secondaryAdUnitId ?: currentContext.secondaryAdUnitId,
                    waterfallName = adInfo.waterfallName ?: currentContext.waterfallName,
                    creativeId = adInfo.creativeId ?: currentContext.creativeId,
                    currency = adInfo.currency,
                    adValue = adInfo.adValue,
                    precision = adInfo.precision ?: currentContext.precision
                )
            }
            eventContext = currentContext

            // This runs on every event and replaces adShowId and position with adData's values, or
            // with empty strings when adData is null, whatever the context held before.
            setAdShowId()

            // 按事件类型分别上报
            when (eventType) {
                AdEventType.AD_REQUEST -> {
                    // Starts the request clock that AD_FILL and AD_FILL_ERROR measure against, and
                    // each request gets a fresh random request id.
                    requestStartTime = System.currentTimeMillis()
                    setAdRequestId()
                    AdEventReporter.reportAdRequest(getOrCreateEventContext())
                }

                AdEventType.AD_FILL -> {
                    // Banners report a fill duration of 0. Other types report elapsed time: a
                    // request at 1000 ms and a fill at 3500 ms give 2500, or null if no request
                    // was recorded.
                    val duration = if (adType == AdType.BANNER) 0L else calculateRequestDuration()
                    AdEventReporter.reportAdFill(getOrCreateEventContext(), duration)
                }

                AdEventType.AD_FILL_ERROR -> {
                    val duration = calculateRequestDuration()
                    // The error codes are fixed at "-4001", and the given message fills every
                    // message field.
                    AdEventReporter.reportAdFillError(
                        context = getOrCreateEventContext(),
                        duration = duration,
                        errorCode = "-4001",
                        networkErrorCode = "-4001",
                        networkErrorMessage = errorMsg,
                        secondaryErrorCode = "-4001",
                        secondaryErrorMessage = errorMsg,
                        errorMessage = errorMsg
                    )
                }

                AdEventType.AD_SHOW -> {
                    // Starts the clock that AD_CLOSE reads through calculateShowDuration.
                    showStartTime = System.currentTimeMillis()
                    val showContext = getOrCreateEventContext()
                    
                    if (OPAppHbrInitializer.isInit()) {
                        OpLogUtil.d("OPAdLog", "AppHarbr is init ，上报需要传appharbr值")
                        // The state is attached only when AppHarbr has been initialised; if the
                        // caller passes none, it is "-1".
                        showContext.appharbrShowState = state
                    }

                    // After reporting, the daily show count for adData's adUnitId goes up by one;
                    // nothing is counted when adData is null.
                    AdEventReporter.reportAdShow(showContext)

                    // 记录当天广告显示次数
                    adData?.let { data ->
                        AdShowCountManager.incrementShowCount(data.adUnitId)
                    }
                }

                AdEventType.AD_SHOW_ERROR -> {
                    val showErrorContext = getOrCreateEventContext()
                    
                    if (OPAppHbrInitializer.isInit()) {
                        OpLogUtil.d("OPAdLog", "AppHarbr is init ，上报需要传appharbr值")
                        showErrorContext.appharbrShowState = state
                    }

                    // Show errors use the fixed code "-5001" and, like AD_SHOW, carry the AppHarbr
                    // state only when AppHarbr is initialised.
                    AdEventReporter.reportAdShowError(
                        context = showErrorContext,
                        errorCode = "-5001",
                        secondaryErrorCode = "-5001",
                        errorMessage = errorMsg,
                        secondaryErrorMessage = errorMsg
                    )
                }

                AdEventType.AD_CLICK -> {
                    AdEventReporter.reportAdClick(getOrCreateEventContext())
                }

                AdEventType.AD_CLOSE -> {
                    // This is null when no AD_SHOW was seen since the last reset.
                    val adDuration = calculateShowDuration()
                    val context = getOrCreateEventContext()
                    AdEventReporter.reportAdClose(context, adDuration)

                    // Uses the context's adType, so only interstitial and rewarded closes notify
                    // the game of revenue.
                    sendAdRevenueToGame(context.adType)
                }

                AdEventType.AD_IS_READY -> {
                    AdEventReporter.reportAdIsReady(getOrCreateEventContext(), errorMsg)
                }

                // These types produce no report, but the context merge and show-id update above
                // still run for them.
                AdEventType.AD_REVENUE,
                AdEventType.AD_VALIDATE_SUCCESS,
                AdEventType.AD_VALIDATE_FAILED -> {
                    // 这几类事件无需处理
                }

                AdEventType.AD_REWARDED_CALLBACK -> {
                    AdEventReporter.reportRewardedCallback(getOrCreateEventContext())
                }

                AdEventType.AD_MEDIATION_CALLBACK -> {
                    AdEventReporter.reportMediationCallback(getOrCreateEventContext())
                }

                AdEventType.AD_APPHARBR_CACHE_REMOVE -> {
                    // Here state is sent as the cache-removal value, not stored as the AppHarbr
                    // show state.
                    AdEventReporter.reportAppHarbrCacheRemove(
                        getOrCreateEventContext(),
                        state
                    )
                }
            }

            OpLogUtil.d("OPAdLog", "事件已上报: $eventType, positionId: $placementId")
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "上报事件失败: $eventType", e)
        }
    }

    private fun getMaxAd(): MaxAd? {
        // Any non-MaxAd value, including null, yields null, which leaves the context's network
        // fields unchanged.
        return currentDataBean as? MaxAd
    }

    /**
     * 提取 MaxAd 详细信息
     *
     * @param maxAd MaxAd 对象，可能为 null
     * @return MaxAdInfo，包含所有提取的字段；提取失败时为 null
     */
    private fun extractMaxAdInfo(maxAd: MaxAd?): MaxAdInfo? {
        if (maxAd == null) return null

        return try {
            // 读取广告价值（收入）
            val currencyParam = try {
                // Currency is read by reflection on the object returned for USD. A null object, a
                // missing getCurrency method, a non-string result or any thrown exception all fall
                // back to "USD".
                val adValue = maxAd.getAdValue("USD")
                // 通过反射调用 getCurrency() 方法（如果存在）
                if (adValue != null) {
                    val currencyMethod = adValue.javaClass.getMethod("getCurrency")
                    currencyMethod.invoke(adValue) as? String ?: "USD"
                } else {
                    "USD"
                }
            } catch (e: Exception) {
                "USD" // 默认货币类型
            }

            // A failure while reading any MaxAd field makes the whole result null, so reportEvent
            // keeps the existing context values.
            MaxAdInfo(
                secondaryNetwork = maxAd.networkName,
                secondaryAdUnitId = maxAd.networkPlacement,
                waterfallName = maxAd.waterfall?.name,
                creativeId = maxAd.creativeId,
                currency = currencyParam,
                adValue = maxAd.revenue,
                precision = AdEventContext.parsePrecision(maxAd.revenuePrecision?.toString())
            )
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "提取MaxAd信息失败", e)
            null
        }
    }

    /**
     * 将广告收益数据上报游戏
     * 根据广告类型执行对应的上报逻辑
     * @param adType 广告类型
     */
    private fun sendAdRevenueToGame(adType: AdType) {
        // Interstitial and rewarded ads notify the game through AdCallbackHelper; every other type
        // only logs.
        when (adType) {
            AdType.INTERSTITIAL,
            AdType.REWARDED -> {
                OpLogUtil.d(
                    "OPAdLog",
                    " [GRT-IR] close 广告时机的时候 -> 发送给unity广告价格展示的 数据"
                )
                AdCallbackHelper.notifyGameAdRevenueGetSP()
            }

            else -> {
                OpLogUtil.d("OPAdLog", "当前广告类型不支持上报广告价格")
            }
        }
    }

    /**
     * 计算广告请求耗时
     */
    private fun calculateRequestDuration(): Long? {
        return if (requestStartTime > 0) {
            System.currentTimeMillis() - requestStartTime
        } else {
            null
        }
    }

    /**
     * 计算广告展示时长
     */
    fun calculateShowDuration(): Long? {
        return if (showStartTime > 0) {
            System.currentTimeMillis() - showStartTime
        } else {
            null
        }
    }

    // ==================== 倒计时管理 ====================
    /**
     * 启动倒计时
     */
    fun startCountDown() {
        // Cancelling first also clears isTimeout, so every start begins with the flag false.
        cancelCountDown() // 取消之前的倒计时
        // The timer receives this listener and the current timeoutPeriod, so a later change to
        // timeoutPeriod only affects timers started afterwards.
        countDownTimer = TimeoutTimer(this, timeoutPeriod)
        countDownTimer?.start()
        OpLogUtil.d(
            "BaseProxyListener",
            "Countdown started: ${timeoutPeriod}ms, positionId: $placementId"
        )
    }

    /**
     * 取消倒计时
     */
    fun cancelCountDown() {
        countDownTimer?.cancel()
        countDownTimer = null
        isTimeout.set(false)
    }

    /**
     * 获取adType（供外部访问）
     */
    fun getAdType(): AdType = adType

    /**
     * 倒计时结束时的回调（供倒计时器调用）
     */
    fun invokeOnCountDownOver() {
        // Forwards straight to onCountDownOver without checking or setting isTimeout.
        onCountDownOver()
    }

    /**
     * 倒计时结束时的回调, 必须实现
     */
    abstract fun onCountDownOver()

    /**
     * 设置广告数据（从OPAdData转换）
     */
    fun setAdData(adData: OPAdData?) {
        // A null argument clears adData but leaves the context and timeout as they are.
        this.adData = adData
        adData?.let {
            // 根据 adRequestTimeoutSeconds 更新超时时间（单位：秒转换为毫秒）
            if (it.adUnitConfigs.adRequestTimeoutSeconds > 0) {
                // Seconds become milliseconds, so 15 gives 15000; zero or negative values keep the
                // previous timeoutPeriod, which starts at 10000.
                timeoutPeriod = it.adUnitConfigs.adRequestTimeoutSeconds * 1000L
            }

            // 保存旧的ID（如果存在），重新初始化后恢复
            val oldRequestId = eventContext?.adRequestId
            val oldShowId = eventContext?.adShowId
            val oldPosition = eventContext?.position

            // 重新初始化事件上下文
            initializeEventContext()

            // 如果之前有ID，恢复它们
            eventContext?.let { context ->
                if (oldRequestId != null || oldShowId != null || oldPosition != null) {
                    eventContext = context.copy(
                        adRequestId = oldRequestId ?: context.adRequestId,
                        adShowId = oldShowId ?: context.adShowId,
                        position = oldPosition ?: context.position
                    )
                }
            }
        }
    }

    /**
     * 设置广告位ID（adUnitId）
     */
    fun setAdZoneId(adZoneId: String) {
        // The zone id is stored even when empty, but an empty id never overwrites the context's
        // adUnitId. If there is no context yet, the value is read when one is created.
        this.adZoneId = adZoneId
        // 同步更新到eventContext
        eventContext?.let { context ->
            eventContext = context.copy(
                adUnitId = if (adZoneId.isNotEmpty()) adZoneId else context.adUnitId
            )
        }
    }

    /**
     * 获取或创建 eventContext（供子类使用）
     */
    fun getOrCreateEventContext(): AdEventContext {
        // When adData is set, initializeEventContext always produces a context. The fallback below
        // therefore runs only with adData null, which gives empty plan fields and, with AppHarbr
        // initialised, a material switch of "0".
        if (eventContext == null) {
            // 如果有adData，尝试延迟初始化
            if (adData != null) {
                initializeEventContext()
            }

            // 如果还是没有，创建一个基础的context
            if (eventContext == null) {
                val experimentParams = extractExperimentParams()

                var appHarbrAppLevelModel: String? = null
                var appHarbrAppLabels: String? = null
                var appHarbrAppModel: String? = null
                if (OPAppHbrInitializer.isInit()) {
                    OpLogUtil.d("OPAdLog", "AppHarbr is init ，上报需要传appharbr值")
                    appHarbrAppLevelModel =
                        if (adData?.adUnitConfigs?.appharbrMaterialSwitch == 1) "1" else "0"
                    appHarbrAppLabels = AbParameterBridge.appHarbrApiKey
                    appHarbrAppModel = AbParameterBridge.appHarbrVoiceSwitch
                }

                eventContext = AdEventContext.create(
                    adType = adType,
                    adUnitId = adZoneId.ifEmpty { placementId },
                    placementId = experimentParams.placementId ?: "",
                    placement = experimentParams.placementName,
                    planId = adData?.planId ?: "",
                    planName = adData?.planName ?: "",
                    adShowId = experimentParams.adShowId,
                    position = experimentParams.pos,
                    appharbrVoiceSwitch = appHarbrAppModel,
                    appharbrMaterialSwitch = appHarbrAppLevelModel,
                    appharbrApikey = appHarbrAppLabels
                )
            }
        }

        // This is non-null because one of the branches above always assigns it.
        return eventContext!!
    }

    /**
     * 提取实验参数
     */
    fun extractExperimentParams(): ExperimentParams {
        // Without adData, only adType and the constructor's placementId are known; name, position
        // and show id stay null.
        return adData?.let { data ->
            ExperimentParams(
                adType = adType,
                placementId = data.adUnitId,
                placementName = data.placementName,
                pos = data.position,
                adShowId = data.adShowId
            )
        } ?: ExperimentParams(
            adType = adType,
            placementId = placementId,
            placementName = null,
            pos = null,
            adShowId = null
        )
    }

    /**
     * 初始化事件上下文
     */
    private fun initializeEventContext() {
        // Without adData nothing is built, and the current context is left as it is.
        val adDataObj = adData ?: return
        val experimentParams = extractExperimentParams()

        var appHarbrAppLevelModel: String? = null
        var appHarbrAppLabels: String? = null
        var appHarbrAppModel: String? = null
        // The AppHarbr fields stay null unless AppHarbr is initialised. The material switch is "1"
        // only when the unit config's switch equals 1, and "0" otherwise.
        if (OPAppHbrInitializer.isInit()) {
            OpLogUtil.d("OPAdLog", "AppHarbr is init ，传值")
            appHarbrAppLevelModel =
                if (adDataObj.adUnitConfigs.appharbrMaterialSwitch == 1) "1" else "0"
            appHarbrAppLabels = AbParameterBridge.appHarbrApiKey
            appHarbrAppModel = AbParameterBridge.appHarbrVoiceSwitch
        }

        // 构建基础链路包含 AppHarbr 差异化字段
        eventContext = AdEventContext.create(
            adType = adType,
            adUnitId = adZoneId,
            placementId = experimentParams.placementId ?: "",
            placement = experimentParams.placementName,
            planId = adData?.planId ?: "",
            planName = adData?.planName ?: "",
            adShowId = experimentParams.adShowId,
            position = experimentParams.pos,
            appharbrVoiceSwitch = appHarbrAppModel,
            appharbrMaterialSwitch = appHarbrAppLevelModel,
            appharbrApikey = appHarbrAppLabels
        )
    }

    /**
     * 设置广告请求链路唯一标识
     */
    fun setAdRequestId(requestId: String? = null) {
        // Builds a context first if none exists, so a request id can be set before any event is
        // reported.
        val context = getOrCreateEventContext()
        eventContext = context.copy(
            adRequestId = requestId ?: generateRequestId()
        )
    }

    /**
     * 生成请求ID（兜底方案）
     */
    private fun generateRequestId(): String {
        // Yields "req_" followed by the first 16 hex characters of a random UUID with its dashes
        // removed, 20 characters in all.
        return "req_${UUID.randomUUID().toString().replace("-", "").take(16)}"
    }

    /**
     * 设置广告展示链路标识
     * 更新 adShowId 和 position
     */
    fun setAdShowId() {
        val context = getOrCreateEventContext()
        eventContext = context.copy(
            adShowId = adData?.adShowId ?: "",
            position = adData?.position ?: ""
        )
    }

    /**
     * 重置标志位
     */
    fun reset() {
        // adData, adZoneId, timeoutPeriod and currentDataBean survive a reset, so the next
        // getOrCreateEventContext rebuilds the context from the same adData.
        adShown.set(false)
        adClosed.set(false)
        adSkipped.set(false)
        adExposure.set(false)
        adError.set(false)
        isTimeout.set(false)
        cancelCountDown()

        // 清除事件上下文
        eventContext = null
        // 重置时间
        requestStartTime = 0
        showStartTime = 0
    }

    /**
     * 销毁时调用
     */
    fun destroy() {
        // The timer is cancelled here and again inside reset, where the second call finds it
        // already null.
        cancelCountDown()
        reset()
    }

    /**
     * 设置事件上下文
     */
    fun setEventContext(context: AdEventContext) {
        // Replaces the context wholesale; the next reportEvent still merges MaxAd details and
        // overwrites adShowId and position.
        this.eventContext = context
    }
}
