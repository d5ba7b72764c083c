/*
 * Receives AppHarbr's callbacks for one MAX ad unit and turns each into an event report through
 * AdEventReporter, then signals the optional callback. All three handlers follow the same path.
 * Each takes the unit id from the incoming info, or falls back to the constructor's adUnitId, then
 * logs. It gathers the switches and native unit id from eventParams and the API key from
 * AbParameterBridge, sends the report, and notifies the callback only after that. Beyond its
 * constructor values the listener keeps no state, so one instance can serve repeated callbacks for
 * the same unit.
 */
package com.game.opsdk.ad.appharbr

import ads.AppHarbrCallback
import app.ad.AppHarbrEventParams
import com.appharbr.sdk.engine.listeners.AHAnalyze
import com.appharbr.sdk.engine.listeners.AdAnalyzedInfo
import com.appharbr.sdk.engine.listeners.AdIncidentInfo
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.report.AdEventReporter
import com.game.opsdk.core.contract.AbParameterBridge
import com.game.opsdk.utils.log.OpLogUtil

/**
 * adType supplies the code sent as the ad type in every report. When eventParams is null, the
 * native unit id and both switches are reported as null. When callback is null, no notification is
 * sent.
 */
class AppHarBrAnalyzeListener(
    private val adType: AdType,
    private val adUnitId: String,
    private val eventParams: AppHarbrEventParams? = null,
    private val callback: AppHarbrCallback? = null
) : AHAnalyze {
    /**
     * The info may be null: the unit then falls back to adUnitId, and the creative id and network
     * name go out as empty strings.
     */
    override fun onAdAnalyzed(adAnalyzedInfo: AdAnalyzedInfo?) {
        val unitId = adAnalyzedInfo?.unitId ?: adUnitId
        // With null info the safe call gives null, and toString() turns it into the text "null",
        // so the reported state is never a null reference.
        val result = adAnalyzedInfo?.analyzedResult.toString()

        OpLogUtil.d(
            "OPAdLog",
            "AppHarbr - onAdAnalyzed for: $unitId, result: $result"
        )

        // 构造上报参数
        val natAdUnitId = eventParams?.natAdUnitId
        val appHarbrMaterialSwitch = eventParams?.appharbrMaterialSwitch
        val appHarbrVoiceSwitch = eventParams?.appharbrVoiceSwitch
        val creativeId = adAnalyzedInfo?.creativeId ?: ""
        val apiKey = AbParameterBridge.appHarbrApiKey
        // The analyzed and blocked reports send an empty primaryObject, while onAdIncident sends a
        // single space.
        val primaryObject = ""
        val networkName = adAnalyzedInfo?.adNetwork?.name ?: ""

        // 上报 AppHarbr 分析事件
        AdEventReporter.reportAppHarbrAnalyzed(
            adsUnitId = unitId,
            analyzedState = result,
            adType = adType.code,
            natAdUnitId = natAdUnitId,
            adsName = "max",
            appharbrCreativeId = creativeId,
            appharbrApikey = apiKey,
            primaryObject = primaryObject,
            appharbrVoiceSwitch = appHarbrVoiceSwitch,
            appharbrMaterialSwitch = appHarbrMaterialSwitch,
            mediation = "max",
            networkName = networkName
        )

        // 通知回调
        callback?.notifyAnalyzed()
    }

    override fun onAdBlocked(adIncidentInfo: AdIncidentInfo?) {
        val unitId = adIncidentInfo?.unitId ?: adUnitId
        // contentToString renders the reason array as a bracketed list; a missing info or array is
        // reported as the literal "null".
        val blockReason = adIncidentInfo?.blockReasons?.contentToString() ?: "null"
        // Without info the callback is told not to load a new ad.
        val shouldLoadNewAd = adIncidentInfo?.shouldLoadNewAd ?: false

        OpLogUtil.d(
            "OPAdLog",
            "AppHarbr - onAdBlocked for: $unitId, reason: $blockReason, shouldLoadNewAd: $shouldLoadNewAd"
        )

        // 构造上报参数
        val platformReason = adIncidentInfo?.reportReasons?.contentToString()
        val natAdUnitId = eventParams?.natAdUnitId
        val appHarbrMaterialSwitch = eventParams?.appharbrMaterialSwitch
        val appHarbrVoiceSwitch = eventParams?.appharbrVoiceSwitch
        // A missing network is reported as the string "null" here, while the analyzed and incident
        // reports send an empty network name.
        val networkName = adIncidentInfo?.adNetwork?.name ?: "null"
        // Unlike the other two handlers, a missing creative id is passed on as null rather than as
        // an empty string.
        val creativeId = adIncidentInfo?.creativeId
        val apiKey = AbParameterBridge.appHarbrApiKey
        val primaryObject = ""

        // 上报 AppHarbr 拦截事件
        AdEventReporter.reportAppHarbrBlocked(
            adsUnitId = unitId,
            adType = adType.code,
            natAdUnitId = natAdUnitId,
            blockReason = blockReason,
            reportReason = platformReason,
            networkName = networkName,
            appharbrCreativeId = creativeId,
            appharbrApikey = apiKey,
            primaryObject = primaryObject,
            appharbrVoiceSwitch = appHarbrVoiceSwitch,
            appharbrMaterialSwitch = appHarbrMaterialSwitch,
            mediation = "max"
        )

        // 通知回调
        callback?.notifyBlocked(shouldLoadNewAd)
    }

    /**
     * Here reportReasons is the logged and primary reason, and blockReasons goes out as the
     * secondary field, which is the reverse of onAdBlocked. A missing blockReasons stays null
     * instead of becoming "null".
     */
    override fun onAdIncident(adIncidentInfo: AdIncidentInfo?) {
        val unitId = adIncidentInfo?.unitId ?: adUnitId
        val incidentReason = adIncidentInfo?.reportReasons?.contentToString() ?: "null"

        OpLogUtil.d(
            "OPAdLog",
            "AppHarbr - onAdIncident for: $unitId, reason: $incidentReason"
        )

        // 构造上报参数
        val blockReasons = adIncidentInfo?.blockReasons?.contentToString()
        val natAdUnitId = eventParams?.natAdUnitId
        val appHarbrMaterialSwitch = eventParams?.appharbrMaterialSwitch
        val appHarbrVoiceSwitch = eventParams?.appharbrVoiceSwitch
        val apiKey = AbParameterBridge.appHarbrApiKey
        // The same "max" text fills both the ads name and the mediation fields of the incident
        // report.
        val appHarbrPlatform = "max"
        val networkName = adIncidentInfo?.adNetwork?.name ?: ""

        // 上报 AppHarbr 事件通知
        AdEventReporter.reportAppHarbrIncident(
            adsUnitId = unitId,
            adType = adType.code,
            natAdUnitId = natAdUnitId,
            appharbrApikey = apiKey,
            adsName = appHarbrPlatform,
            appharbrCreativeId = adIncidentInfo?.creativeId ?: "",
            blockReason = blockReasons,
            reportReason = incidentReason,
            primaryObject = " ",
            appharbrVoiceSwitch = appHarbrVoiceSwitch,
            appharbrMaterialSwitch = appHarbrMaterialSwitch,
            mediation = appHarbrPlatform,
            networkName = networkName
        )

        // 通知回调
        callback?.notifyIncident()
    }

}
