/*
 * Starts the AppsFlyer SDK for one app key and an optional customer user ID, and keeps attribution
 * state in companion fields shared by every instance. AttributionManager sets callback, then calls
 * initialize, which stores the key and runs configureAppsFlyer. configureAppsFlyer sets logging
 * and the user ID, subscribes for deep links, and then calls init before start. getAppsFlyerId
 * serves the ID from memory and falls back to shared preferences.
 */
package app.abtest

import android.content.Context
import app.ad.AttributionCallbackRelay
import app.ad.UserAttribution
import com.appsflyer.AppsFlyerLib
import com.game.opsdk.utils.OpSPUtils
import com.game.opsdk.utils.log.OpLogUtil

/**
 * AppsFlyer 归因 SDK 提供者
 */
class AppsFlyerAttributionProvider(context: Context) : AttributionChannelBase {
    val appContext: Context = context
    /**
     * Starts false; AttributionManager's getAttributionData and logEvent skip this provider while
     * it is false.
     */
    override var initialized = false
    private val spUtils: OpSPUtils = OpSPUtils.getInstance()

    private var appKey: String? = null
    override var callback: AttributionCallbackRelay? = null

    companion object {
        /**
         * Companion field, so it is shared by all instances; AttributionManager.getAttributionData
         * returns this map while the current provider is initialized.
         */
        var attributionData: Map<String, Any?>? = null
        var fallbackAppKey: String? = null

        /** 转化数据中的媒体来源 */
        var channelName: String? = null

        /**
         * Volatile, so a value written on one thread is seen by readers on others; getAppsFlyerId
         * also writes the stored preference value here.
         */
        @Volatile
        var appsFlyerId: String? = null
    }

    /**
     * 初始化 AppsFlyer SDK
     *
     * @param appKey AppsFlyer 平台申请的开发者密钥
     * @param debug 是否开启 Logcat 日志输出
     * @param currentUid 当前用户 ID（可选）
     */
    override fun initialize(
        appKey: String,
        debug: Boolean,
        currentUid: String?
    ) {
        // Errors from configuration are handled here and not rethrown, so callers continue as they
        // would after a normal return.
        try {
            // 设置 devKey
            this@AppsFlyerAttributionProvider.appKey = appKey

            configureAppsFlyer(currentUid, debug)
            OpLogUtil.d("AppsFlyerProvider", "AppsFlyer initialized with appKey: $appKey, debug: $debug")

        } catch (e: Exception) {
            OpLogUtil.e("AppsFlyerProvider", "Failed to initialize AppsFlyer", e)
            initialized = false
            // The relay only acts as a gate: the failure message goes to
            // UserAttribution.initListener, and only when a callback has been set.
            callback?.let { cb ->
                UserAttribution.initListener?.onAttributionInitFailed(e.message ?: "Unknown error")
            }
        }
    }

    /**
     * 配置 AppsFlyer
     */
    private fun configureAppsFlyer(
        currentUid: String?,
        debug: Boolean
    ) {
        val devKey = appKey ?: ""

        val appsFlyer = AppsFlyerLib.getInstance()

        // 设置调试日志
        appsFlyer.setDebugLog(debug)

        // 设置自定义用户 ID
        OpLogUtil.d("AppsFlyer 的 customUserId: $currentUid")
        appsFlyer.setCustomerUserId(currentUid)

        // 启动 SDK

        OpLogUtil.d("AppsFlyer 的 devKey: $devKey")

        // Subscribed before init and start, so the deep link listener is already in place when the
        // session begins.
        appsFlyer.subscribeForDeepLink(DeepLinkListener())

        // AdIdFetchTask is passed in init's conversion-listener slot; start then begins the
        // session and reports through StartListener, which receives this provider and the SDK
        // instance.
        appsFlyer.init(devKey, AdIdFetchTask(), appContext)
        appsFlyer.start(appContext, devKey, StartListener(
            this@AppsFlyerAttributionProvider,
            appsFlyer
        ))
    }

    /**
     * 获取 AppsFlyer ID
     *
     * @return AppsFlyer 唯一标识符
     */
    override fun getAppsFlyerId(): String {
        // Example: after a restart the field is null, so a saved preference value is copied into
        // memory and returned; if neither source has a value, the result is an empty string.
        if (appsFlyerId.isNullOrEmpty()) {
            val storedAppsFlyerId = spUtils.getString(
                "lantavia_appsflyer_id_attributionID", null
            )
            if (!storedAppsFlyerId.isNullOrEmpty()) {
                appsFlyerId = storedAppsFlyerId
                OpLogUtil.d("AppsFlyerProvider", "从 SP 读取 AppsFlyer ID: $appsFlyerId")
            }
        }
        return appsFlyerId ?: ""
    }
}
