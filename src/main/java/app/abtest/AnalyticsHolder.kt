/*
 * Gives app code a few entry points around one analytics client, which is kept in a volatile
 * field.
 */
package app.abtest

import ad.analytics.model.GlobalEventParam
import analytics2.BISDKClient
import android.app.Application
import com.game.opsdk.analytic.core.config.BISDKConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * 持有 BISDK 客户端（由 [BiSdkBuilder] 构建）。
 */
object AnalyticsHolder {

    @Volatile
    var client: BISDKClient? = null

    fun initialize(application: Application, config: BISDKConfig) {
        // The builder is given the config and built; this method does not assign client itself.
        BiSdkBuilder(application).apply { biConfig = config }.build()
    }

    /** 库中待上报事件数；客户端未建立时抛出 IllegalStateException。 */
    fun getPendingEventCount(): Int {
        // The field is copied into a local, so the database read below uses the client that passed
        // this check even if the field changes meanwhile.
        val client = checkNotNull(client) { "BISDK not initialized" }
        // runBlocking blocks the calling thread, including the main thread, until the count is
        // read on the IO dispatcher.
        return runBlocking(Dispatchers.IO) { client.uploadManager.storageManager.loadStats().pendingEventsInDatabase }
    }

    /** 自定义用户属性，随之后的上报发送。 */
    fun setUserProperties(userProperties: Map<String, Any?>) {
        GlobalEventParam.getInstance().updateUserProperties(userProperties)
    }
}
