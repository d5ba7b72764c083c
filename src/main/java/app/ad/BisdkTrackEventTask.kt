/*
 * Sends one named event with its params through BisdkAdapter.trackEvent, passing the fixed value
 * 101; failures are logged with the event name and not rethrown.
 */
package app.ad

import com.game.opsdk.utils.log.OpLogUtil

/**
 * 事件发送任务。
 */
class BisdkTrackEventTask(
    private val tracker: BisdkAdapter,
    private val eventName: String,
    private val params: Map<String, Any>
) {

    fun run() {
        try {
            tracker.trackEvent(eventName, 101, params)
            OpLogUtil.d("BISDKAdapter", "事件发送: $eventName")
        } catch (e: Exception) {
            OpLogUtil.e("BISDKAdapter", "Failed to report system event: $eventName", e)
        }
    }
}
