/*
 * Builds one string map from BaseParams plus the request-level fields. A null ad unit id,
 * placement or request id is left out instead of being written as an empty value.
 */
package ad.analytics.events

data class AdRequestParams(
    val base: BaseParams,
    val primaryNetwork: String = "max",
    val adUnitId: String?,
    val placement: String?,
    val placementId: String,
    val adType: String,
    val adRequestId: String?
) {
    fun toMap(): Map<String, String> = buildMap {
        // Base keys go in first, so a later put with the same key would replace them.
        putAll(base.toMap())
        put("primary_network", primaryNetwork)
        adUnitId?.let { put("ad_unit_id", it) }
        placement?.let { put("placement", it) }
        put("placement_id", placementId)
        put("ad_type", adType)
        adRequestId?.let { put("ad_request_id", it) }

    }
}
