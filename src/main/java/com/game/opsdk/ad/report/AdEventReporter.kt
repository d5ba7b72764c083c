/*
 * Builds parameter maps for ad lifecycle events, for ad-quality events with AppHarbr-named keys,
 * and for configuration and initialization events, then hands each map to whatever reporter is
 * registered. Each report method starts from a base map from AdSessionHolder: createRequestParams
 * for request-level events, often wrapped in AdShowParams for show-level ones, or createBaseParams
 * for session-level ones. It copies that map into a mutable map, adds its own keys, and ends in
 * sendEventWithPlan, which appends plan_id and plan_name, or in sendEvent directly. sendEvent is
 * the single exit: it looks up the reporter on every call, drops the event with a debug log when
 * none is registered, and logs and swallows any exception. The object holds no state of its own.
 */
package com.game.opsdk.ad.report

import analytics2.AdAppInfo
import com.game.opsdk.core.api.EventReporterRegistry
import com.game.opsdk.utils.log.OpLogUtil
import ad.analytics.events.AdEvent2
import ad.analytics.events.AdEventContext
import ad.analytics.events.AdSessionHolder
import ad.analytics.events.AdShowParams
import ad.analytics.events.AdClickEvent
import ad.analytics.events.AdCloseEvent
import ad.analytics.events.AdFillEvent
import ad.analytics.events.AdFillErrorEvent
import ad.analytics.events.AdIsReadyEvent
import ad.analytics.events.AdRequestEvent
import ad.analytics.events.AdShowEvent
import ad.analytics.events.AdShowErrorEvent
import ad.analytics.events.BannerDurationEvent
import ad.analytics.events.BannerShowTimingEvent
import ad.analytics.events.AdConfigDataSourceEvent
import ad.analytics.events.AdConfigRequestEvent
import ad.analytics.events.AdConfigResponseEvent
import ad.analytics.events.AdConfigUpdateErrorEvent
import ad.analytics.events.AdCoreInitEvent
import ad.analytics.events.AdCoreInitErrorEvent
import ad.analytics.events.RewardedCallbackReceivedEvent
import ad.analytics.events.ShowCallbackReceivedEvent
import ad.analytics.events.UmpErrorEvent
import ad.analytics.events.AppHarborAnalyzedEvent
import ad.analytics.events.AppHarborBlockedEvent
import ad.analytics.events.AppHarborCacheRemoveEvent
import ad.analytics.events.AppHarborConfigChangeEvent
import ad.analytics.events.AppHarborFinishedEvent
import ad.analytics.events.AppHarborIncidentEvent

/**
 * 广告事件上报器 - 统一处理所有广告事件上报
 */
object AdEventReporter {

    /**
     * 发送广告事件
     * @param event 广告事件类型
     * @param params 事件参数
     * 注意：如果 EventReporter 未注册，事件上报会被跳过
     * 事件上报失败不影响广告功能的正常使用
     */
    fun sendEvent(event: AdEvent2, params: Map<String, Any?>) {
        // The try wraps both the registry lookup and reportAdEvent, so an exception from either
        // never reaches the ad callback that triggered the report. The method returns Unit, so
        // callers get no signal of whether the event was delivered.
        try {
            // 通过 EventReporterRegistry 获取注册的 EventReporter
            // 如果未注册，事件上报会被跳过（不影响广告功能）
            val eventReporter = EventReporterRegistry.get()
            // The reporter is fetched on each call rather than cached. A reporter registered or
            // replaced later is used from the next event onward, and events sent before
            // registration are skipped rather than queued.
            if (eventReporter != null) {
                // Only event.eventName and the map reach the reporter, not the AdEvent2 object, so
                // downstream code tells events apart by name alone.
                eventReporter.reportAdEvent(event.eventName, params)
            } else {
                // The skip is logged at debug level only, so missing registration is easy to
                // overlook in release logs.
                OpLogUtil.d("OPAdLog", "EventReporter未注册，跳过事件上报: ${event.eventName}")
                // 不抛出异常，事件上报失败不影响广告功能
            }
        } catch (e: Exception) {
            // Only Exception is caught; an Error thrown by the reporter still propagates to the
            // caller.
            OpLogUtil.e("OPAdLog", "上报事件失败: ${event.eventName}", e)
            // 不抛出异常，事件上报失败不影响广告功能
        }
    }

    /**
     * 发送计划相关的广告事件
     * @param event 广告事件类型
     * @param context 广告事件上下文
     * @param params 事件参数
     */
    fun sendEventWithPlan(event: AdEvent2, context: AdEventContext, params: Map<String, Any?>) {
        // toMutableMap makes a new map, so callers may pass a read-only map such as the result of
        // toMap(), and their map is never changed.
        val planParams = params.toMutableMap()
        // The plan keys are written last and unconditionally, so they overwrite any plan_id or
        // plan_name already in params, and both keys are always present in plan events.
        planParams["plan_id"] = context.planId
        planParams["plan_name"] = context.planName
        sendEvent(event, planParams)
    }

    // ==================== ad_click 事件 ====================

    /**
     * 上报广告点击事件
     * @param context 广告事件上下文
     */
    fun reportAdClick(context: AdEventContext) {
        // Passing the context's adRequestId lets the click carry the same request id as the
        // request and fill events built from the same context, which is what links these events
        // together.
        val requestParams = AdSessionHolder.createRequestParams(
            context.adType,
            context.adUnitId,
            context.placement,
            context.placementId,
            context.adRequestId // 使用 context 中的 adRequestId 建立关联
        )

        // AdShowParams layers the position, show id and AppHarbr fields over the request base.
        // Close, mediation callback and rewarded callback build it the same way, so a new
        // show-level field must be added to each of them.
        val showParams = AdShowParams(
            base = requestParams,
            position = context.position,
            adShowId = context.adShowId,
            appharbrVoiceSwitch = context.appharbrVoiceSwitch,
            appharbrMaterialSwitch = context.appharbrMaterialSwitch,
            appharbrApikey = context.appharbrApikey
        )

        // The explicit type arguments make the copy a MutableMap<String, Any?>, so values of mixed
        // types (strings, numbers) can be added below.
        val params = showParams.toMap().toMutableMap<String, Any?>()
        
        // The four secondary fields are added only when non-null, so a missing value shows up as
        // an absent key rather than a null value. Close, show error and both callbacks repeat this
        // pattern.
        context.secondaryNetwork?.let { 
            params["secondary_network"] = it
        }
        context.secondaryAdUnitId?.let { 
            params["secondary_ad_unit_id"] = it
        }
        context.waterfallName?.let { 
            params["waterfall_name"] = it
        }
        context.creativeId?.let { 
            params["creative_id"] = it
        }
        
        // Click events go out with the plan keys from the context appended last.
        sendEventWithPlan(AdClickEvent.INSTANCE, context, params)
    }

    // ==================== ad_close 事件 ====================

    /**
     * 上报广告关闭事件
     * @param context 广告事件上下文
     * @param duration 持续时间（毫秒，可选）
     */
    fun reportAdClose(
        context: AdEventContext,
        duration: Long? = null
    ) {
        // Same request base as the click, keyed by the context's adRequestId, so close and click
        // from one context share that id.
        val requestParams = AdSessionHolder.createRequestParams(
            context.adType,
            context.adUnitId,
            context.placement,
            context.placementId,
            context.adRequestId // 使用 context 中的 adRequestId 建立关联
        )

        // Built with the same fields as the click's AdShowParams; appharbrShowState is not passed
        // here.
        val showParams = AdShowParams(
            base = requestParams,
            position = context.position,
            adShowId = context.adShowId,
            appharbrVoiceSwitch = context.appharbrVoiceSwitch,
            appharbrMaterialSwitch = context.appharbrMaterialSwitch,
            appharbrApikey = context.appharbrApikey
        )

        // Copy so duration and the secondary fields can be added. A duration of null is omitted,
        // while 0 is sent as 0.
        val params = showParams.toMap().toMutableMap<String, Any?>()
        
        // duration 可选字段
        duration?.let { params["duration"] = it }
        
        // Secondary fields are optional here as in the click event. Each put runs after the base
        // map is copied, so it would replace a base entry with the same key.
        context.secondaryNetwork?.let { 
            params["secondary_network"] = it
        }
        context.secondaryAdUnitId?.let { 
            params["secondary_ad_unit_id"] = it
        }
        context.waterfallName?.let { 
            params["waterfall_name"] = it
        }
        context.creativeId?.let { 
            params["creative_id"] = it
        }
        
        // Sent with plan keys, like every context-based lifecycle event.
        sendEventWithPlan(AdCloseEvent.INSTANCE, context, params)
    }

    // ==================== ad_fill 事件 ====================

    /**
     * 上报广告填充事件
     * @param context 广告事件上下文（广告价值、次级网络、瀑布流、创意、货币、收入类型等字段从中读取）
     * @param duration 从开始请求到广告加载成功的时间（毫秒，可选）
     */
    fun reportAdFill(
        context: AdEventContext,
        duration: Long? = null
    ) {
        // Fill builds on request params only, without AdShowParams, so the AppHarbr fields are
        // added by hand further down instead of coming from that wrapper.
        val requestParams = AdSessionHolder.createRequestParams(
            context.adType,
            context.adUnitId,
            context.placement,
            context.placementId,
            context.adRequestId // 使用 context 中的 adRequestId 建立关联
        )

        // The copy is needed because the optional fill fields below are added one by one.
        val params = requestParams.toMap().toMutableMap<String, Any?>()
        
        // 可选参数
        duration?.let { params["duration"] = it }
        // Revenue-related fields (ad_value, currency, precision) appear only when the context has
        // them, so a fill without value data has no such keys at all.
        context.adValue?.let { params["ad_value"] = it }
        context.secondaryNetwork?.let { params["secondary_network"] = it }
        context.secondaryAdUnitId?.let { params["secondary_ad_unit_id"] = it }
        context.waterfallName?.let { params["waterfall_name"] = it }
        context.creativeId?.let { params["creative_id"] = it }
        context.currency?.let { params["currency"] = it }
        context.precision?.let { params["precision"] = it }

        // AppHarbr 相关参数
        params["appharbr_voice_switch"] = context.appharbrVoiceSwitch ?: ""
        // Here a null switch or key becomes "", so these three keys are always present in fill
        // events, unlike the optional fields above, which are left out when null.
        params["appharbr_material_switch"] = context.appharbrMaterialSwitch ?: ""
        params["appharbr_apikey"] = context.appharbrApikey ?: ""

        // Plan keys are appended last, after the AppHarbr fields.
        sendEventWithPlan(AdFillEvent.INSTANCE, context, params)
    }

    // ==================== ad_fill_error 事件 ====================

    /**
     * 上报广告填充错误事件
     * @param context 广告事件上下文
     * @param duration 从开始请求到加载失败的时间（毫秒）
     * @param errorCode Mediation error code
     * @param networkErrorCode 真实广告sdk的错误code（可选）
     * @param networkErrorMessage 真实广告sdk的错误msg（可选）
     * @param secondaryErrorCode 真实广告sdk的错误code（可选）
     * @param secondaryErrorMessage 真实广告sdk的错误msg（可选）
     * @param errorMessage mediation 原始错误信息
     */
    fun reportAdFillError(
        context: AdEventContext,
        duration: Long? = null,
        errorCode: String,
        networkErrorCode: String? = null,
        networkErrorMessage: String? = null,
        secondaryErrorCode: String? = null,
        secondaryErrorMessage: String? = null,
        errorMessage: String? = null
    ) {
        // The fill error shares its request id with the fill and request events of the same
        // context, so a failed load can be matched to its request.
        val requestParams = AdSessionHolder.createRequestParams(
            context.adType,
            context.adUnitId,
            context.placement,
            context.placementId,
            context.adRequestId // 使用 context 中的 adRequestId 建立关联
        )

        // Request-level base only; no show-level fields are part of a fill error.
        val params = requestParams.toMap().toMutableMap<String, Any?>()
        
        // 可选参数
        duration?.let { params["duration"] = it }
        // errorCode is a non-null parameter, so error_code is always present; every other error
        // field appears only when the caller passes it.
        errorCode?.let { params["error_code"] = it }
        networkErrorCode?.let { params["network_error_code"] = it }
        networkErrorMessage?.let { params["network_error_message"] = it }
        secondaryErrorCode?.let { params["secondary_error_code"] = it }
        secondaryErrorMessage?.let { params["secondary_error_message"] = it }
        errorMessage?.let { params["error_message"] = it }

        // AppHarbr 相关参数
        params["appharbr_voice_switch"] = context.appharbrVoiceSwitch ?: ""
        // As in the fill event, a null AppHarbr value becomes "", so the keys are always present.
        params["appharbr_material_switch"] = context.appharbrMaterialSwitch ?: ""
        params["appharbr_apikey"] = context.appharbrApikey ?: ""

        // Sent with plan keys like the successful fill.
        sendEventWithPlan(AdFillErrorEvent.INSTANCE, context, params)
    }

    // ==================== ad_is_ready 事件 ====================

    /**
     * 上报广告准备就绪状态检查事件
     * @param context 广告事件上下文
     * @param readyStatus 广告准备状态（可选）
     */
    fun reportAdIsReady(
        context: AdEventContext,
        readyStatus: String? = null
    ) {
        // Readiness checks use the same request linkage as the other lifecycle events.
        val requestParams = AdSessionHolder.createRequestParams(
            context.adType,
            context.adUnitId,
            context.placement,
            context.placementId,
            context.adRequestId // 使用 context 中的 adRequestId 建立关联
        )

        // This is the only AdShowParams built with readyStatus; a null status is handed to
        // AdShowParams as is.
        val showParams = AdShowParams(
            base = requestParams,
            position = context.position,
            adShowId = context.adShowId,
            readyStatus = readyStatus,
            appharbrVoiceSwitch = context.appharbrVoiceSwitch,
            appharbrMaterialSwitch = context.appharbrMaterialSwitch,
            appharbrApikey = context.appharbrApikey
        )

        // The map is not copied here because nothing is added; sendEventWithPlan makes its own
        // mutable copy before adding the plan keys.
        val params = showParams.toMap()
        sendEventWithPlan(AdIsReadyEvent.INSTANCE, context, params)
    }

    // ==================== ad_request 事件 ====================

    /**
     * 上报广告请求事件
     * @param context 广告事件上下文
     */
    fun reportAdRequest(context: AdEventContext) {
        // The request event carries only the request-level params plus the plan keys, and no
        // AppHarbr or secondary fields.
        val params = AdSessionHolder.createRequestParams(
            context.adType,
            context.adUnitId,
            context.placement,
            context.placementId,
            context.adRequestId // 使用 context 中的 adRequestId 建立关联
        ).toMap()

        // Appending the plan keys is the only change made to the request map.
        sendEventWithPlan(AdRequestEvent.INSTANCE, context, params)
    }

    // ==================== ad_show 事件 ====================

    /**
     * 上报广告展示事件
     * @param context 广告事件上下文（包含 appharbr_show_state）
     */
    fun reportAdShow(context: AdEventContext) {
        // Request base for the show event, tied to the context's adRequestId.
        val requestParams = AdSessionHolder.createRequestParams(
            context.adType,
            context.adUnitId,
            context.placement,
            context.placementId,
            context.adRequestId // 使用 context 中的 adRequestId 建立关联
        )

        // Show and show error are the only events that pass the context's appharbrShowState into
        // AdShowParams.
        val showParams = AdShowParams(
            base = requestParams,
            position = context.position,
            adShowId = context.adShowId,
            appharbrVoiceSwitch = context.appharbrVoiceSwitch,
            appharbrMaterialSwitch = context.appharbrMaterialSwitch,
            appharbrApikey = context.appharbrApikey,
            appharbrShowState = context.appharbrShowState
        )

        // Read-only map; sendEventWithPlan copies it before adding plan keys.
        val params = showParams.toMap()
        // Sent with plan keys appended.
        sendEventWithPlan(AdShowEvent.INSTANCE, context, params)
    }

    // ==================== ad_show_error 事件 ====================

    /**
     * 上报广告展示错误事件
     * @param context 广告事件上下文
     * @param errorCode Mediation error code
     * @param errorMessage 错误信息（可选）
     * @param secondaryErrorCode 真实广告的error code（可选）
     * @param secondaryErrorMessage 真实广告的error msg（可选）
     */
    fun reportAdShowError(
        context: AdEventContext,
        errorCode: String,
        errorMessage: String? = null,
        secondaryErrorCode: String? = null,
        secondaryErrorMessage: String? = null
    ) {
        // The show error keeps the request linkage so a failed show can be traced back to its
        // request.
        val requestParams = AdSessionHolder.createRequestParams(
            context.adType,
            context.adUnitId,
            context.placement,
            context.placementId,
            context.adRequestId // 使用 context 中的 adRequestId 建立关联
        )

        // Built with the same fields as the show event, including appharbrShowState.
        val showParams = AdShowParams(
            base = requestParams,
            position = context.position,
            adShowId = context.adShowId,
            appharbrVoiceSwitch = context.appharbrVoiceSwitch,
            appharbrMaterialSwitch = context.appharbrMaterialSwitch,
            appharbrApikey = context.appharbrApikey,
            appharbrShowState = context.appharbrShowState
        )

        // The copy lets the secondary and error fields be added below.
        val params = showParams.toMap().toMutableMap<String, Any?>()
        
        // 可选参数（只允许这些参数）
        context.secondaryNetwork?.let { params["secondary_network"] = it }
        context.secondaryAdUnitId?.let { params["secondary_ad_unit_id"] = it }
        context.waterfallName?.let { params["waterfall_name"] = it }
        context.creativeId?.let { params["creative_id"] = it }
        // errorCode is non-null, so error_code is always sent; the message and secondary error
        // fields appear only when given.
        errorCode?.let { params["error_code"] = it }
        errorMessage?.let { params["error_message"] = it }
        secondaryErrorCode?.let { params["secondary_error_code"] = it }
        secondaryErrorMessage?.let { params["secondary_error_message"] = it }

        // Sent with plan keys appended.
        sendEventWithPlan(AdShowErrorEvent.INSTANCE, context, params)
    }

    // ==================== ad_ump_error_event 事件 ====================

    /**
     * 上报广告 UMP 错误事件
     * @param params 事件参数，原样上报
     */
    fun reportAdUmpErrorEvent(params: Map<String, Any?>) {
        // The caller's map goes out unchanged, with no session base params and no plan keys; the
        // caller decides the whole payload.
        sendEvent(UmpErrorEvent.INSTANCE, params)
    }

    // ==================== appharbr_analyzed 事件 ====================

    /**
     * 创意分析上报事件
     * 注意：
     *
     * mediation - 通过 AdSessionHolder.createBaseParams(mediation) 获取
     * network_name、appharbr_material_switch、appharbr_voice_switch、appharbr_apikey 传递 null 时上报空字符串
     * 其余参数传递了才上报
     */
    fun reportAppHarbrAnalyzed(
        adsUnitId: String? = null,
        analyzedState: String? = null,
        adType: String? = null,
        natAdUnitId: String? = null,
        adsName: String? = null,
        appharbrCreativeId: String? = null,
        appharbrApikey: String? = null,
        primaryObject: String? = null,
        appharbrVoiceSwitch: String? = null,
        appharbrMaterialSwitch: String? = null,
        mediation: String? = null,
        networkName: String? = null
    ) {
        // 系统能获取的参数：mediation、session_id
        val baseParams = AdSessionHolder.createBaseParams(mediation)

        // The base map comes from createBaseParams with the caller's mediation value, possibly
        // null; it has no request linkage.
        val params = baseParams.toMap().toMutableMap<String, Any?>()
        
        // 需要客户端传递的参数（如果传递了才添加）
        adsUnitId?.let { params["ads_unit_id"] = it }
        analyzedState?.let { params["analyzed_state"] = it }
        adType?.let { params["ad_type"] = it }
        // network_name is always present, as "" when null, while its neighbours are left out
        // entirely when null; downstream code can therefore rely on this key existing.
        params["network_name"] = networkName ?: ""
        natAdUnitId?.let { params["nat_ad_unit_id"] = it }
        adsName?.let { params["ads_name"] = it }
        appharbrCreativeId?.let { params["appharbr_creative_id"] = it }
        primaryObject?.let { params["primary_object"] = it }
        // 如果传递了 null，则传空字符串
        params["appharbr_material_switch"] = appharbrMaterialSwitch ?: ""
        params["appharbr_voice_switch"] = appharbrVoiceSwitch ?: ""
        params["appharbr_apikey"] = appharbrApikey ?: ""

        // Sent without plan keys, since no AdEventContext is involved.
        sendEvent(AppHarborAnalyzedEvent.INSTANCE, params)
    }

    // ==================== appharbr_blocked 事件 ====================

    /**
     * 广告拦截上报事件
     * 注意：
     *
     * mediation - 通过 AdSessionHolder.createBaseParams(mediation) 获取
     * network_name、appharbr_material_switch、appharbr_voice_switch、appharbr_apikey 传递 null 时上报空字符串
     * 其余参数传递了才上报
     */
    fun reportAppHarbrBlocked(
        adsUnitId: String? = null,
        adType: String? = null,
        natAdUnitId: String? = null,
        blockReason: String? = null,
        reportReason: String? = null,
        networkName: String? = null,
        appharbrCreativeId: String? = null,
        appharbrApikey: String? = null,
        primaryObject: String? = null,
        appharbrVoiceSwitch: String? = null,
        appharbrMaterialSwitch: String? = null,
        mediation: String? = null
    ) {
        // 系统能获取的参数：mediation、session_id
        val baseParams = AdSessionHolder.createBaseParams(mediation)

        // Same session-level base as the analyzed event, with the caller's mediation.
        val params = baseParams.toMap().toMutableMap<String, Any?>()

        // 需要客户端传递的参数（如果传递了才添加）
        adsUnitId?.let { params["ads_unit_id"] = it }
        adType?.let { params["ad_type"] = it }
        natAdUnitId?.let { params["nat_ad_unit_id"] = it }
        blockReason?.let { params["block_reason"] = it }
        reportReason?.let { params["report_reason"] = it }
        // network_name is again always present, with "" standing for null.
        params["network_name"] = networkName ?: ""
        appharbrCreativeId?.let { params["appharbr_creative_id"] = it }
        primaryObject?.let { params["primary_object"] = it }
        // 如果传递了 null，则传空字符串
        params["appharbr_material_switch"] = appharbrMaterialSwitch ?: ""
        params["appharbr_voice_switch"] = appharbrVoiceSwitch ?: ""
        // The three AppHarbr fields are always written; for example, passing only blockReason
        // yields block_reason plus these keys set to "", network_name set to "", and the base
        // params.
        params["appharbr_apikey"] = appharbrApikey ?: ""

        // No plan keys, since this method has no context.
        sendEvent(AppHarborBlockedEvent.INSTANCE, params)
    }

    // ==================== appharbr_cache_remove 事件 ====================

    /**
     * 上报AppHarbr缓存移除事件
     *
     * mediation - 通过 AdSessionHolder.createBaseParams() 获取（固定为 "max"）
     * app_id - 从 AdAppInfo.appId 获取，没有则不上报
     * 其余参数从 context 获取
     *
     * @param context 广告事件上下文（必需），用于获取站位信息、广告类型、revenue等
     * @param appharbrShowState 展示状态，为 null 时上报 "-1"
     */
    fun reportAppHarbrCacheRemove(
        context: AdEventContext,
        appharbrShowState: String? = null
    ) {
        // 系统能获取的参数：mediation（max）、session_id
        val baseParams = AdSessionHolder.createBaseParams("max")

        // 从 AdEventContext 获取系统参数
        // 注意：系统参数如果传递的是 null，则传空字符串
        val appharbrVoiceSwitch = context.appharbrVoiceSwitch ?: ""
        // The AppHarbr values are flattened to "" here once, then written below, so the three keys
        // are always present.
        val appharbrMaterialSwitch = context.appharbrMaterialSwitch ?: ""
        val appharbrApikey = context.appharbrApikey ?: ""
        
        // 从 AdAppInfo 获取 app_id（没有则不需要上报）
        val appId = AdAppInfo.appId

        // 从 context 获取其他参数
        val adUnitId = context.adUnitId
        // ad_type is taken from context.adType.value without a null check on adType itself.
        val adTypeValue = context.adType.value
        val revenue = context.adValue
        val networkSourceId = context.secondaryAdUnitId

        // The base map comes from createBaseParams("max"), not from request params, so the request
        // id is not linked through createRequestParams in this event.
        val params = baseParams.toMap().toMutableMap<String, Any?>()

        // 系统能获取的参数（如果传递了 null，则传空字符串）
        params["appharbr_voice_switch"] = appharbrVoiceSwitch
        params["appharbr_material_switch"] = appharbrMaterialSwitch
        params["appharbr_apikey"] = appharbrApikey
        // A missing show state is sent as the string "-1", not omitted; for example, calling with
        // only a context yields appharbr_show_state = "-1".
        params["appharbr_show_state"] = appharbrShowState ?: "-1"

        // 从 AdAppInfo 获取的静态参数
        appId?.let { params["app_id"] = it }

        // The context's placementId is sent as ads_unit_id, while its adUnitId is sent as
        // ads_source below; the key names do not match the context field names.
        params["ads_unit_id"] = context.placementId
        // nat_ad_unit_id is always the empty string in this event.
        params["nat_ad_unit_id"] = ""
        adUnitId?.let { params["ads_source"] = it }
        // ads_name, network_placement and network_name are all the literal "max" regardless of the
        // context.
        params["ads_name"] = "max"
        params["ad_type"] = adTypeValue
        revenue?.let { params["revenue"] = it }
        params["network_placement"] = "max"
        networkSourceId?.let { params["network_source_id"] = it }
        params["network_name"] = "max"

        // Sent through sendEvent, so no plan keys are added even though a context is available.
        sendEvent(AppHarborCacheRemoveEvent.INSTANCE, params)
    }

    // ==================== appharbr_config_change 事件 ====================
    /**
     * 上报AppHarbr配置变更事件
     *
     * mediation - 通过 AdSessionHolder.createBaseParams(mediation) 获取
     * appharbr_apikey、appharbr_voice_switch 传递 null 时上报空字符串
     */
    fun reportAppHarbrConfigChange(
        appharbrApikey: String? = null,
        appharbrVoiceSwitch: String? = null,
        mediation: String? = null
    ) {
        // 系统能获取的参数：mediation、session_id
        val baseParams = AdSessionHolder.createBaseParams(mediation)

        // Session-level base with the caller's mediation; the event has only the two fields below.
        val params = baseParams.toMap().toMutableMap<String, Any?>()
        
        // 需要客户端传递的参数（如果传递了 null，则传空字符串）
        params["appharbr_apikey"] = appharbrApikey ?: ""
        // Both keys are always present, as "" when null.
        params["appharbr_voice_switch"] = appharbrVoiceSwitch ?: ""

        // Sent without plan keys.
        sendEvent(AppHarborConfigChangeEvent.INSTANCE, params)
    }

    // ==================== appharbr_incident 事件 ====================
    /**
     * 上报AppHarbr incident 事件
     *
     * mediation - 通过 AdSessionHolder.createBaseParams(mediation) 获取
     * network_name、appharbr_voice_switch、appharbr_material_switch、appharbr_apikey 传递 null 时上报空字符串
     * 其余参数传递了才上报
     */
    fun reportAppHarbrIncident(
        adsUnitId: String? = null,
        adType: String? = null,
        natAdUnitId: String? = null,
        appharbrApikey: String? = null,
        adsName: String? = null,
        appharbrCreativeId: String? = null,
        blockReason: String? = null,
        reportReason: String? = null,
        primaryObject: String? = null,
        appharbrVoiceSwitch: String? = null,
        appharbrMaterialSwitch: String? = null,
        mediation: String? = null,
        networkName: String? = null
    ) {
        // 系统能获取的参数：mediation、session_id
        val baseParams = AdSessionHolder.createBaseParams(mediation)

        // Session base from the caller's mediation, with no context linkage.
        val params = baseParams.toMap().toMutableMap<String, Any?>()
        
        // 需要客户端传递的参数（如果传递了才添加）
        adsUnitId?.let { params["ads_unit_id"] = it }
        adType?.let { params["ad_type"] = it }
        natAdUnitId?.let { params["nat_ad_unit_id"] = it }
        adsName?.let { params["ads_name"] = it }
        appharbrCreativeId?.let { params["appharbr_creative_id"] = it }
        blockReason?.let { params["block_reason"] = it }
        reportReason?.let { params["report_reason"] = it }
        primaryObject?.let { params["primary_object"] = it }
        // network_name is always present, "" when null, like the analyzed and blocked events.
        params["network_name"] = networkName ?: ""
        // 如果传递了 null，则传空字符串
        params["appharbr_voice_switch"] = appharbrVoiceSwitch ?: ""
        params["appharbr_material_switch"] = appharbrMaterialSwitch ?: ""
        // The three AppHarbr fields are always written, as "" when null.
        params["appharbr_apikey"] = appharbrApikey ?: ""

        // Sent without plan keys.
        sendEvent(AppHarborIncidentEvent.INSTANCE, params)
    }

    // ==================== appharbr_finished 事件 ====================
    /**
     * 上报SDK初始化回调结果事件
     *
     * mediation - 通过 AdSessionHolder.createBaseParams() 获取（不传递 mediation 参数）
     * init_status、error_msg 传递了才上报
     * appharbr_apikey、appharbr_voice_switch 传递 null 时上报空字符串
     */
    fun reportAppHarbrInitSuccess(
        initStatus: String? = null,
        errorMsg: String? = null,
        appharbrApikey: String? = null,
        appharbrVoiceSwitch: String? = null
    ) {
        // 系统能获取的参数：mediation、session_id
        val baseParams = AdSessionHolder.createBaseParams(null)

        // The base map comes from createBaseParams(null). The outcome travels in init_status and
        // error_msg, each present only when passed, while the event object stays the same.
        val params = baseParams.toMap().toMutableMap<String, Any?>()
        
        // 需要客户端传递的参数（如果传递了才添加）
        initStatus?.let { params["init_status"] = it }
        errorMsg?.let { params["error_msg"] = it }
        // 如果传递了 null，则传空字符串
        params["appharbr_apikey"] = appharbrApikey ?: ""
        // The key and voice switch are always present, as "" when null.
        params["appharbr_voice_switch"] = appharbrVoiceSwitch ?: ""

        // Sent without plan keys.
        sendEvent(AppHarborFinishedEvent.INSTANCE, params)
    }

    // ==================== banner_duration 事件 ====================

    /**
     * 上报Banner广告展示持续时间事件
     * 注意：mediation 固定为 max
     *
     * @param context 广告事件上下文
     * @param duration 广告展示时间长度（毫秒）
     */
    fun reportBannerDuration(
        context: AdEventContext,
        duration: Long? = null
    ) {
        // Banner events use the session base from createBaseParams("max") rather than request
        // params, so the placement and show fields are copied from the context by hand below.
        val baseParams = AdSessionHolder.createBaseParams("max")

        // 从 context 获取广告相关参数
        val placement = context.placement
        val placementId = context.placementId
        val position = context.position
        val adShowId = context.adShowId

        // The copy lets the banner fields be added.
        val params = baseParams.toMap().toMutableMap<String, Any?>()
        
        placement?.let { params["placement"] = it }
        
        // placement_id is written unconditionally, while placement, position, ad_show_id and
        // duration are left out when null.
        params["placement_id"] = placementId
        position?.let { params["position"] = it }
        adShowId?.let { params["ad_show_id"] = it }
        duration?.let { params["duration"] = it }

        // Plan keys come from the context, the same as in the lifecycle events.
        sendEventWithPlan(BannerDurationEvent.INSTANCE, context, params)
    }
    
    /**
     * 上报Banner广告展示时机事件
     * 注意：mediation 固定为 max
     *
     * @param context 广告事件上下文
     * @param placementType 当前广告位类型（可选）
     */
    fun reportBannerShowTiming(
        context: AdEventContext,
        placementType: String? = null
    ) {
        // Same session base with "max" as the duration event.
        val baseParams = AdSessionHolder.createBaseParams("max")

        // 从 context 获取广告相关参数
        val placement = context.placement
        val placementId = context.placementId
        val position = context.position
        val adShowId = context.adShowId


        // The copy lets the banner fields be added.
        val params = baseParams.toMap().toMutableMap<String, Any?>()
        
        placement?.let { params["placement"] = it }
        
        params["placement_id"] = placementId
        position?.let { params["position"] = it }
        adShowId?.let { params["ad_show_id"] = it }
        // placement_type is the only field specific to this event and is left out when null.
        placementType?.let { params["placement_type"] = it }

        // Sent with plan keys appended.
        sendEventWithPlan(BannerShowTimingEvent.INSTANCE, context, params)
    }

    // ==================== 配置相关事件 ====================

    /**
     * 上报配置数据来源事件
     *
     * @param source 数据来源
     */
    fun reportConfigDataSource(source: String) {
        // Configuration events use createBaseParams(null) and so carry no mediation value from the
        // caller.
        val baseParams = AdSessionHolder.createBaseParams(null)
        val params = baseParams.toMap().toMutableMap<String, Any?>()
        // data_source is always present, because source is non-null.
        params["data_source"] = source
        sendEvent(AdConfigDataSourceEvent.INSTANCE, params)
    }

    /**
     * 上报远程配置请求事件
     */
    fun reportConfigRequest() {
        // Nothing is added, so the read-only map from toMap() is passed on as is.
        val baseParams = AdSessionHolder.createBaseParams(null)
        val params = baseParams.toMap()
        sendEvent(AdConfigRequestEvent.INSTANCE, params)
    }

    /**
     * 上报远程配置响应事件
     *
     * @param result 结果
     * @param durationMs 耗时，单位毫秒
     * @param version 版本号（小于 0 时不上报）
     */
    fun reportConfigResponse(result: String, durationMs: Long, version: Int = -1) {
        // Session base with null mediation, as in the other configuration events.
        val baseParams = AdSessionHolder.createBaseParams(null)
        val params = baseParams.toMap().toMutableMap<String, Any?>()
        params["result"] = result
        params["duration_ms"] = durationMs
        // The default of -1 means "unknown": version -1 leaves the key out, while version 3 sends
        // "version" = 3, and 0 counts as a real version and is sent.
        if (version >= 0) {
            params["version"] = version
        }
        // result and duration_ms are always present.
        sendEvent(AdConfigResponseEvent.INSTANCE, params)
    }

    /**
     * 上报远程配置更新失败事件
     *
     * @param errorCode 错误码
     * @param errorMessage 错误信息
     * @param mediation mediation 类型
     */
    fun reportConfigUpdateError(
        errorCode: String,
        errorMessage: String,
        mediation: String? = "max"
    ) {
        // mediation defaults to "max", but an explicit null is passed through to createBaseParams
        // unchanged.
        val baseParams = AdSessionHolder.createBaseParams(mediation)
        val params = baseParams.toMap().toMutableMap<String, Any?>()
        // Both parameters are non-null, so error_code and error_message are always present.
        errorCode?.let { params["error_code"] = it }
        errorMessage?.let { params["error_message"] = it }
        sendEvent(AdConfigUpdateErrorEvent.INSTANCE, params)
    }

    /**
     * 上报核心广告组件初始化成功事件
     *
     * @param webviewVersion WebView版本号
     * @param playServiceVersion Play Services版本号
     * @param sampleNumber 样本号
     * @param mediation mediation 类型
     * @param configVersion 配置版本号
     * @param planTypes 计划类型（为空时不上报）
     * @param placements 站点ID映射，每项以 "placement_" + key 为键上报
     */
    fun reportCoreInit(
        webviewVersion: String? = null,
        playServiceVersion: String? = null,
        sampleNumber: Int = 0,
        mediation: String? = "max",
        configVersion: Int = 0,
        planTypes: String = "",
        placements: Map<String, String> = emptyMap()
    ) {
        // The base map comes from the caller's mediation, which defaults to "max".
        val baseParams = AdSessionHolder.createBaseParams(mediation)
        val params = baseParams.toMap().toMutableMap<String, Any?>()
        webviewVersion?.let { params["webview_version"] = it }
        playServiceVersion?.let { params["play_service_version"] = it }
        // sample_number and config_version are always sent, so a default of 0 cannot be told apart
        // from a real 0 in the payload.
        params["sample_number"] = sampleNumber
        params["config_version"] = configVersion
        // An empty planTypes string leaves the key out entirely.
        if (planTypes.isNotEmpty()) {
            params["plan_types"] = planTypes
        }
        if (placements.isNotEmpty()) {
            // Each map entry becomes its own flat key; for example, placements {"banner" to "p1",
            // "inter" to "p2"} add placement_banner = "p1" and placement_inter = "p2".
            placements.forEach { (adType, placementId) ->
                params["placement_${adType}"] = placementId
            }
        }
        // Sent without plan keys.
        sendEvent(AdCoreInitEvent.INSTANCE, params)
    }

    /**
     * 上报核心广告组件初始化失败事件
     *
     * @param errorCode 错误码
     * @param errorMessage 错误信息
     * @param mediation mediation 类型
     */
    fun reportCoreInitError(
        errorCode: String,
        errorMessage: String,
        mediation: String? = "max"
    ) {
        // Same base as the success event, from the caller's mediation.
        val baseParams = AdSessionHolder.createBaseParams(mediation)
        val params = baseParams.toMap().toMutableMap<String, Any?>()
        // Both error fields are non-null parameters, so both keys are always present.
        errorCode?.let { params["error_code"] = it }
        errorMessage?.let { params["error_message"] = it }
        // Sent without plan keys.
        sendEvent(AdCoreInitErrorEvent.INSTANCE, params)
    }

    // ==================== 中介回调相关事件 ====================

    /**
     * 上报中介回调事件
     *
     * @param context 广告事件上下文（货币、广告价值、收入类型、次级网络、瀑布流、创意等字段从中读取）
     */
    fun reportMediationCallback(
        context: AdEventContext
    ) {
        // Request linkage through the context's adRequestId, as in the other context-based events.
        val requestParams = AdSessionHolder.createRequestParams(
            context.adType,
            context.adUnitId,
            context.placement,
            context.placementId,
            context.adRequestId // 使用 context 中的 adRequestId 建立关联
        )

        // Built with the same AdShowParams fields as click and close.
        val showParams = AdShowParams(
            base = requestParams,
            position = context.position,
            adShowId = context.adShowId,
            appharbrVoiceSwitch = context.appharbrVoiceSwitch,
            appharbrMaterialSwitch = context.appharbrMaterialSwitch,
            appharbrApikey = context.appharbrApikey
        )

        // The copy lets the secondary and revenue fields be added.
        val params = showParams.toMap().toMutableMap<String, Any?>()
        
        // 可选参数（只允许这些参数）
        context.secondaryNetwork?.let { params["secondary_network"] = it }
        context.secondaryAdUnitId?.let { params["secondary_ad_unit_id"] = it }
        context.waterfallName?.let { params["waterfall_name"] = it }
        context.creativeId?.let { params["creative_id"] = it }
        // currency, ad_value and precision are included only when the context has them, as in the
        // fill event.
        context.currency?.let { params["currency"] = it }
        context.adValue?.let { params["ad_value"] = it }
        context.precision?.let { params["precision"] = it }

        // The map is sent as RewardedCallbackReceivedEvent with plan keys appended.
        sendEventWithPlan(RewardedCallbackReceivedEvent.INSTANCE, context, params)
    }


    // ==================== 广告回调相关事件 ====================

    /**
     * 上报广告回调事件
     * @param context 广告事件上下文
     */
    fun reportRewardedCallback(context: AdEventContext) {
        // Same request linkage and AdShowParams construction as the mediation callback above.
        val requestParams = AdSessionHolder.createRequestParams(
            context.adType,
            context.adUnitId,
            context.placement,
            context.placementId,
            context.adRequestId // 使用 context 中的 adRequestId 建立关联
        )

        val showParams = AdShowParams(
            base = requestParams,
            position = context.position,
            adShowId = context.adShowId,
            appharbrVoiceSwitch = context.appharbrVoiceSwitch,
            appharbrMaterialSwitch = context.appharbrMaterialSwitch,
            appharbrApikey = context.appharbrApikey
        )

        // The copy lets the secondary fields be added.
        val params = showParams.toMap().toMutableMap<String, Any?>()
        
        // 可选参数（只允许这些参数）
        context.secondaryNetwork?.let { params["secondary_network"] = it }
        context.secondaryAdUnitId?.let { params["secondary_ad_unit_id"] = it }
        context.waterfallName?.let { params["waterfall_name"] = it }
        // Only the four secondary fields are added here; unlike the mediation callback, no revenue
        // fields are sent.
        context.creativeId?.let { params["creative_id"] = it }

        // The map is sent as ShowCallbackReceivedEvent with plan keys appended.
        sendEventWithPlan(ShowCallbackReceivedEvent.INSTANCE, context, params)
    }
}
