/*
 * Receives the attribution SDK's init result: success sets the owner's attributionReceived flag,
 * while failure is only logged and leaves the flag as it was.
 */
package ad.analytics.model

import com.game.opsdk.user.AttributionInitCallback
import com.game.opsdk.utils.log.OpLogUtil

internal class AttributionInitListener(
    private val owner: GlobalEventParam
) : AttributionInitCallback {
    override fun onAttributionInitSuccess() {
        OpLogUtil.d("GlobalEventParam", "UserAnalyticsSDK init success")
        owner.attributionReceived = true
    }

    override fun onAttributionInitFailed(error: String) {
        OpLogUtil.e("GlobalEventParam", "UserAnalyticsSDK init failed: $error")
    }
}
