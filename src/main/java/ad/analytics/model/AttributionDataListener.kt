/*
 * Forwards attribution data from the attribution SDK callback to GlobalEventParam, logging only
 * the map's keys and casting the map to string keys without checking them.
 */
package ad.analytics.model

import com.game.opsdk.user.AttributionDataCallback
import com.game.opsdk.utils.log.OpLogUtil

internal class AttributionDataListener(
    private val owner: GlobalEventParam
) : AttributionDataCallback {
    override fun onAttributionDataReceived(originalData: Map<*, *>) {
        OpLogUtil.d("GlobalEventParam", "Received attribution data: ${originalData.keys}")
        @Suppress("UNCHECKED_CAST")
        owner.onAttributionData(originalData as Map<String, Any?>)
    }
}
