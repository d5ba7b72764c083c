// Stand-in for the AppsFlyer SDK (attribution): keeps what it is given in its fields (devKey,
// customerUserId, debugLog, events, uninstallTokens). start answers its AppsFlyerRequestListener
// (onError when the dev key is empty), then hands the conversion data to the
// AppsFlyerConversionListener given to init, then a DeepLinkResult to the deep link listener.
// Settings: AppsFlyerLib.conversionData (an organic install by default; "is_first_launch" is added,
// true on the first start in the process, unless given): null makes it onConversionDataFail, as
// -Dappsflyer.conversionFails=true does from the start.
// AppsFlyerLib.deepLink (null by default): the click event of a FOUND deep link, else NOT_FOUND.
// AppsFlyerLib.uid: the AppsFlyer id (made once per process by default).
package com.appsflyer

import android.content.Context
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult
import kotlin.random.Random

class AppsFlyerLib private constructor() {
    companion object {
        @JvmField var conversionData: Map<String, Any>? =
            if (java.lang.Boolean.getBoolean("appsflyer.conversionFails")) null else mapOf("af_status" to "Organic")
        @JvmField var deepLink: Map<String, Any?>? = null
        @JvmField var uid = "${System.currentTimeMillis()}-${Random.nextLong(0, Long.MAX_VALUE)}"
        @JvmField var devKey: String? = null
        @JvmField var customerUserId: String? = null
        @JvmField var debugLog = false
        @JvmField var starts = 0
        /** Each event logged as (name, values). */
        @JvmField val events = mutableListOf<Pair<String, Map<String, Any>?>>()
        @JvmField val uninstallTokens = mutableListOf<String>()
        private val instance = AppsFlyerLib()

        @JvmStatic fun getInstance() = instance
    }

    private var conversionListener: AppsFlyerConversionListener? = null
    private var deepLinkListener: DeepLinkListener? = null

    fun setDebugLog(enabled: Boolean) { debugLog = enabled }
    fun setCustomerUserId(id: String?) { customerUserId = id }
    fun subscribeForDeepLink(listener: DeepLinkListener) { deepLinkListener = listener }
    fun getAppsFlyerUID(context: Context): String? = uid

    fun init(key: String, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        devKey = key
        conversionListener = listener
        return this
    }

    fun start(context: Context, key: String?, listener: AppsFlyerRequestListener?) {
        if (key != null) devKey = key
        if (devKey.isNullOrEmpty()) {
            listener?.onError(400, "dev key is empty")
            return
        }
        starts++
        listener?.onSuccess()
        val data = conversionData
        if (data == null) conversionListener?.onConversionDataFail("no conversion data")
        else conversionListener?.onConversionDataSuccess(mapOf("is_first_launch" to (starts == 1)) + data)
        val link = deepLink
        deepLinkListener?.onDeepLinking(
            if (link == null) DeepLinkResult(DeepLinkResult.Status.NOT_FOUND, null)
            else DeepLinkResult(DeepLinkResult.Status.FOUND, DeepLink(link))
        )
    }

    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any>?) { events += eventName to eventValues }
    fun updateServerUninstallToken(context: Context, token: String) { uninstallTokens += token }
}

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(conversionData: Map<String, Any>)
    fun onConversionDataFail(error: String)
}

interface AppsFlyerRequestListener {
    fun onSuccess()
    fun onError(code: Int, error: String)
}
