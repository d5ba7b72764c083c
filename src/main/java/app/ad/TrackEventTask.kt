/*
 * Hands one event to the analytics client. If no client exists yet, it logs a warning and drops
 * the event.
 */
package app.ad

import app.abtest.AnalyticsHolder
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 事件交给 BISDK 客户端入库上报。
 */
class TrackEventTask(
    private val eventName: String,
    private val eventType: Int,
    private val eventParams: Map<String, Any>
) {

    fun run() {
        // The field is read once, so the null check and the call use the same client.
        val client = AnalyticsHolder.client
        if (client == null) {
            OpLogUtil.w("BISHKEK", "BISDK not initialized, skipping event: $eventName")
            return
        }
        client.trackEvent(eventName, eventType, eventParams)
    }
}
