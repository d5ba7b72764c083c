/*
 * Callbacks for the AppsFlyer SDK. Deep link results are only logged. Conversion data is cached on
 * AppsFlyerAttributionProvider and then forwarded to AttributionManager. The start result sets the
 * provider's flag and id and reports to its callback.
 */
package app.abtest

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.AppsFlyerRequestListener
import com.appsflyer.deeplink.DeepLinkResult
import com.game.opsdk.utils.OpSPUtils
import com.game.opsdk.utils.log.OpLogUtil

/** AppsFlyer 深度链接回调：只记录结果。 */
class DeepLinkListener : com.appsflyer.deeplink.DeepLinkListener {
    override fun onDeepLinking(result: DeepLinkResult) {
        OpLogUtil.d("AppsFlyerProvider", "onDeepLinking: ${result.status}")
    }
}

/** AppsFlyer 转化数据回调：缓存归因数据与渠道，经 [AttributionManager] 交给归因数据回调。 */
class AdIdFetchTask : AppsFlyerConversionListener {
    override fun onConversionDataSuccess(conversionData: Map<String, Any>) {
        OpLogUtil.d("AppsFlyerProvider", "onConversionDataSuccess: ${conversionData.keys}")
        AppsFlyerAttributionProvider.attributionData = conversionData
        // The channel is media_source converted to a string, or null when that key is absent.
        AppsFlyerAttributionProvider.channelName = conversionData["media_source"]?.toString()
        // The provider's cached data and channel are set before this notify call, so code it runs
        // reads this payload.
        AttributionManager.getInstance().notifyAttributionReceived(conversionData)
    }

    override fun onConversionDataFail(error: String) {
        OpLogUtil.w("AppsFlyerProvider", "onConversionDataFail: $error")
    }
}

/** AppsFlyer 启动结果：成功时标记已初始化并保存 AppsFlyer ID，结果交给提供者的回调。 */
class StartListener(
    private val provider: AppsFlyerAttributionProvider,
    private val appsFlyer: AppsFlyerLib
) : AppsFlyerRequestListener {
    override fun onSuccess() {
        // The flag is set before the callback runs, so the callback already sees the provider as
        // initialized.
        provider.initialized = true
        // A null UID becomes an empty string, and that value is both cached and persisted.
        val id = appsFlyer.getAppsFlyerUID(provider.appContext).orEmpty()
        AppsFlyerAttributionProvider.appsFlyerId = id
        // The same id is persisted to shared preferences, so it outlasts the process.
        OpSPUtils.getInstance().putString("lantavia_appsflyer_id_attributionID", id)
        provider.callback?.onAttributionInitSuccess()
    }

    override fun onError(code: Int, error: String) {
        OpLogUtil.e("AppsFlyerProvider", "AppsFlyer start failed: $code $error")
        // A failed start leaves initialized unchanged and passes only the message on, not the
        // code.
        provider.callback?.onAttributionInitFailed(error)
    }
}
