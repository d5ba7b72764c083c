/*
 * Keeps the session id and SDK version in a process-wide singleton and copies them into new
 * BaseParams and AdRequestParams. Values are captured when each params object is built, so
 * changing these fields later does not alter params that already exist.
 */
package ad.analytics.events

import com.game.opsdk.ad.core.AdType

object AdSessionHolder {
    var adSessionId: String? = null
    var sdkVersion: String? = null

    /**
     * A null mediation falls back to "max".
     */
    fun createBaseParams(mediation: String?): BaseParams =
        BaseParams(
            sdkVersion = sdkVersion,
            adSessionId = adSessionId,
            mediation = mediation ?: "max"
        )

    /**
     * Mediation is passed as "max" here, and primaryNetwork keeps its "max" default.
     */
    fun createRequestParams(
        adType: AdType,
        adUnitId: String,
        placement: String?,
        placementId: String,
        adRequestId: String?
    ): AdRequestParams =
        AdRequestParams(
            base = createBaseParams("max"),
            adUnitId = adUnitId,
            placement = placement,
            placementId = placementId,
            adType = adType.value,
            adRequestId = adRequestId
        )
}
