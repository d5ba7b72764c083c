// Stand-in for the AppHarbr SDK's listeners and the info it hands them (see engine/AppHarbr.kt).
package com.appharbr.sdk.engine.listeners

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.AdStateResult
import com.appharbr.sdk.engine.InitializationFailureReason

interface OnAppHarbrInitializationCompleteListener {
    fun onSuccess()
    fun onFailure(reason: InitializationFailureReason)
}

interface AHAnalyze {
    fun onAdAnalyzed(adAnalyzedInfo: AdAnalyzedInfo?)
    fun onAdBlocked(adIncidentInfo: AdIncidentInfo?)
    fun onAdIncident(adIncidentInfo: AdIncidentInfo?)
}

class AdAnalyzedInfo(val unitId: String?, val adNetwork: AdSdk?, val creativeId: String?, val analyzedResult: AdStateResult)

class AdIncidentInfo(
    val unitId: String?,
    val adNetwork: AdSdk?,
    val creativeId: String?,
    val blockReasons: Array<String>?,
    val reportReasons: Array<String>?,
    val shouldLoadNewAd: Boolean
)
