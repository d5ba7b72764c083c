/*
 * Turns session-wide fields into a string map; mediation is always present, the other two keys
 * only when non-null.
 */
package ad.analytics.events

data class BaseParams(
    val sdkVersion: String?,
    val adSessionId: String?,
    val mediation: String
) {
    fun toMap(): Map<String, String> = buildMap {
        sdkVersion?.let { put("sdk_version", it) }
        adSessionId?.let { put("ad_session_id", it) }
        put("mediation", mediation)
    }
}
