/*
 * Wraps the UserAttribution singleton as the app-facing attribution API, so initialization, ID and
 * channel lookups, event tracking and data-callback binding all go through its shared fields. The
 * config-based initSDK checks the type, key and token, then calls the typed overload. The typed
 * overload installs a listener that forwards init results to the stored AttributionInitCallback.
 * On first use it also builds the AttributionManager, registers an AppsFlyer provider, wires
 * callback relays and fetches the advertising ID, with UserAttribution.initialized guarding
 * against repeat setup. The getters assume the AppsFlyer provider and return an empty string
 * instead of throwing when nothing is ready.
 */
package com.game.opsdk.user

import android.content.Context
import app.abtest.AppsFlyerAttributionProvider
import app.abtest.AttributionListener
import app.abtest.AttributionManager
import app.abtest.AttributionSdkType
import app.abtest.SdkTypeParser
import app.ad.AttributionCallbackRelay
import app.ad.UserAttribution
import com.game.opsdk.user.model.AttributionConfig
import com.game.opsdk.utils.log.OpLogUtil

object UserAnalyticsSDK {

    private var attributionDataCallback: AttributionDataCallback? = null
    /**
     * Read by the listener from the typed initSDK each time a result arrives, so a later
     * config-based initSDK call sends results to its new callback.
     */
    private var attributionInitCallback: AttributionInitCallback? = null

    /**
     * Passing null also clears the callback held by UserAttribution; bindCallback runs after the
     * assignment so UserAttribution picks up the new value.
     */
    fun setAttributionDataCallback(callback: AttributionDataCallback?) {
        attributionDataCallback = callback
        UserAttribution.attributionCallback = callback
        UserAttribution.bindCallback()
    }

    fun removeAttributionDataCallback() {
        UserAttribution.attributionCallback = null
        UserAttribution.bindCallback()
    }

    /**
     * Requests the advertising ID via [UserAttribution.fetchAdId].
     */
    fun getFirebaseGaId(context: Context) {
        OpLogUtil.d("gaid - 获取广告ID")
        UserAttribution.fetchFirebaseAdId(context)
    }

    /**
     * Returns the current AppsFlyer ID, or an empty string if it is not available.
     */
    fun getAttributionID(): String {
        // The current provider is cast to AppsFlyerAttributionProvider. If it is another type, the
        // cast throws and the catch returns an empty string, as it does for a missing manager or
        // provider.
        return try {
            UserAttribution.attributionManager?.currentProvider?.let {
                (it as AppsFlyerAttributionProvider).getAppsFlyerId()
            } ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Returns the cached advertising ID, or an empty string if none is available.
     */
    fun getAdvertisingID(): String {
        return try {
            UserAttribution.adId ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * The channel name is read from the AppsFlyerAttributionProvider type itself, but only once a
     * current provider exists; before that the result is an empty string.
     */
    fun getChannelName(): String {
        return try {
            UserAttribution.attributionManager?.currentProvider?.let { AppsFlyerAttributionProvider.channelName ?: "" } ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun trackEvent(eventName: String, eventParams: Map<String, Any?>?) {
        UserAttribution.trackEvent(eventName, eventParams)
    }

    fun initSDK(
        context: Context,
        config: AttributionConfig,
        callback: AttributionInitCallback,
    ) {
        // Stored before any validation, so the callback is kept even when the config is rejected
        // and initialization is skipped.
        this.attributionInitCallback = callback

        try {
            val attributionSdkType = config.attributionSdkType
            val attributionAppKey = config.attributionAppKey
            val attributionAppToken = config.attributionAppToken
            val isDebug = config.idDebug

            // Both the SDK type string and the app key must be non-empty; otherwise initialization
            // is skipped with only a debug log.
            if (attributionSdkType.isNotEmpty() && attributionAppKey.isNotEmpty()) {
                val sdkType = SdkTypeParser.findByValue(attributionSdkType)

                if (sdkType != null) {
                    // ADJUST is the only type that needs a token here; a null or blank token stops
                    // before the typed overload runs.
                    if (sdkType == AttributionSdkType.ADJUST &&
                        (attributionAppToken == null || attributionAppToken.isBlank())
                    ) {
                        OpLogUtil.w("ADJUST SDK requires a valid app token")
                        return
                    }

                    OpLogUtil.d("Initializing UserAnalyticsSDK from manifest: ${sdkType.sdkName}")
                    initSDK(
                        context = context,
                        sdkType = sdkType,
                        appKey = attributionAppKey,
                        token = if (attributionAppToken.isNullOrBlank()) null else attributionAppToken,
                        isDebug = isDebug,
                        customUserId = config.customUserId,
                    )
                    OpLogUtil.d("UserAnalyticsSDK initialized successfully")
                } else {
                    OpLogUtil.w("Invalid SDK type in manifest: $attributionSdkType")
                }
            } else {
                OpLogUtil.d("UserAnalyticsSDK config not found in manifest, skipping initialization")
            }
        } catch (e: Exception) {
            OpLogUtil.e("Failed to initialize UserAnalyticsSDK from manifest", e)
        }
    }

    fun initSDK(
        context: Context,
        sdkType: AttributionSdkType,
        appKey: String,
        token: String? = null,
        isDebug: Boolean = false,
        customUserId: String? = null,
    ) {
        // Replaced on every call. It forwards to whatever attributionInitCallback holds when the
        // result arrives, which stays null if only this overload was ever called.
        UserAttribution.initListener =
            object : AttributionListener {
                override fun onAttributionInitSuccess() {
                    attributionInitCallback?.onAttributionInitSuccess()
                }

                override fun onAttributionInitFailed(error: String) {
                    attributionInitCallback?.onAttributionInitFailed(error)
                }
            }
        // Wire a fresh callback relay into the manager and its current provider
        UserAttribution.attributionManager?.let { manager ->
            val relay = AttributionCallbackRelay()
            // Takes effect only when a manager exists from an earlier setup; on the first call
            // attributionManager is still null and the block is skipped.
            manager.initCallback = relay
            manager.currentProvider?.let { (it as AppsFlyerAttributionProvider).callback = relay }
        }

        // The manager, provider and ad-ID fetch are set up once per process; initialized becomes
        // true only after every step in the try block succeeds.
        if (UserAttribution.initialized) {
            OpLogUtil.w("UserAttributionSDK", "UserAttributionSDK 已初始化，跳过重复初始化")
        } else {
            try {
                val manager = AttributionManager.getInstance()
                UserAttribution.attributionManager = manager
                manager.registerProvider(AppsFlyerAttributionProvider(context))
                // Repeats the relay wiring now that the manager exists, so the first setup gets
                // the same hookup that later calls get above.
                UserAttribution.attributionManager?.let { current ->
                    val relay = AttributionCallbackRelay()
                    current.initCallback = relay
                    current.currentProvider?.let { (it as AppsFlyerAttributionProvider).callback = relay }
                }
                UserAttribution.bindCallback()
                UserAttribution.fetchFirebaseAdId(context.applicationContext)
                UserAttribution.initialized = true
                OpLogUtil.d("UserAttributionSDK", "UserAttributionSDK 初始化成功")
            } catch (e: Exception) {
                OpLogUtil.e("UserAttributionSDK", "UserAttributionSDK 初始化失败", e)
                UserAttribution.initialized = false
            }
        }

        // Runs whether setup was skipped, succeeded or failed. A blank token is turned into null
        // again because this overload can be called directly.
        val initializedType =
            UserAttribution.init(sdkType, appKey, if (token.isNullOrBlank()) null else token, isDebug, customUserId)
        if (initializedType != null) {
            OpLogUtil.d("Successfully auto-initialized SDK: ${initializedType.sdkName}")
        } else {
            OpLogUtil.w("Failed to auto-initialize attribution SDK from manifest")
        }
    }
}
