/*
 * Adds show-level fields to the request-level map to report a displayed ad. Position, show id,
 * version code, ready status and valid revenue are left out when null. The three appharbr settings
 * are always written, as empty strings when unset. placementType is held but never put in the map.
 */
package ad.analytics.events

data class AdShowParams(
    val base: AdRequestParams,
    val position: String?,
    val adShowId: String?,
    val adVersionCode: String? = null,     // 广告版本代码（保留）
    val placementType: String? = null,     // 广告位类型（保留）
    val readyStatus: String? = null,       // Ready Status
    val appharbrVoiceSwitch: String?,      // 语音播报开关
    val appharbrMaterialSwitch: String?,   // 验证素材开关
    val appharbrApikey: String?,            // 验证 apikey
    val validRevenue: String? = null,      // 收益归因（保留）
    val appharbrShowState: String? = null  // AppHarbr 验证结果
) {
    /** 组装上报参数 Map */
    fun toMap(): Map<String, String> = buildMap {
        putAll(base.toMap())
        position?.let { put("position", it) }
        adShowId?.let { put("ad_show_id", it) }
        adVersionCode?.let { put("ad_version_code", it) }
        // placementType 不上报
        readyStatus?.let { put("ready_status", it) }
        // These keys are written even when unset, so every show map carries them, as in
        // appharbr_apikey="" when no key is given.
        put("appharbr_voice_switch", appharbrVoiceSwitch ?: "")
        put("appharbr_material_switch", appharbrMaterialSwitch ?: "")
        put("appharbr_apikey", appharbrApikey ?: "")
        validRevenue?.let { put("valid_revenue", it) }
        // 验证结果，默认 -1
        put("appharbr_show_state", appharbrShowState ?: "-1")
    }
}
