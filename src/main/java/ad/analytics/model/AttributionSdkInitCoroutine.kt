/*
 * Initializes UserAnalyticsSDK from the adapter config, passing the attribution channel as the
 * custom user id, and then registers the data listener. Init success is reported through an
 * AttributionInitListener on the same owner. An exception thrown by either call is logged and
 * clears the owner's attributionReceived flag.
 */
package ad.analytics.model

import android.content.Context
import com.game.opsdk.analytic.core.adapter.AdapterConfig
import com.game.opsdk.user.UserAnalyticsSDK
import com.game.opsdk.user.model.AttributionConfig
import com.game.opsdk.utils.log.OpLogUtil

internal class AttributionSdkInitCoroutine(
    private val context: Context,
    private val config: AdapterConfig,
    private val attributionChannel: String,
    private val dataCallback: AttributionDataListener,
    private val owner: GlobalEventParam
) {
    fun start() {
        try {
            UserAnalyticsSDK.initSDK(context, AttributionConfig(
                attributionSdkType = config.attributionSdkType,
                attributionAppKey = config.attributionAppKey,
                attributionAppToken = config.attributionAppToken,
                idDebug = config.enableDebug,
                customUserId = attributionChannel
            ), AttributionInitListener(owner))
            // Registered only after initSDK returns; if initSDK throws, the data callback is never
            // set.
            UserAnalyticsSDK.setAttributionDataCallback(dataCallback)
        } catch (e: Exception) {
            OpLogUtil.e("GlobalEventParam", "IO 线程初始化 UserAnalyticsSDK 失败", e)
            owner.attributionReceived = false
        }
    }
}
