/*
 * Holds the fields that describe one ad event, such as unit, placement, plan, network, revenue and
 * verification data. Every field is read-only except appharbrShowState. create builds a context
 * from placement, plan and show details, and fixes mediation to "max". withIds copies an existing
 * context and adds request, show or position ids to it. parsePrecision turns a precision label
 * into the 0-3 number stored in precision.
 */
package ad.analytics.events

import com.game.opsdk.ad.core.AdType

data class AdEventContext(
    val adType: AdType,
    val adUnitId: String,
    val placementId: String,
    val placement: String?,
    val planId: String,
    val planName: String,
    val primaryNetwork: String = "max",
    val mediation: String,
    val adRequestId: String? = null,
    val adShowId: String? = null,
    val position: String? = null,
    val appharbrVoiceSwitch: String? = null,      // 语音播报开关
    val appharbrMaterialSwitch: String? = null,   // 验证素材开关
    val appharbrApikey: String? = null,            // 验证 apikey
    // 媒体相关字段
    val secondaryNetwork: String? = null,  // 三方网络
    val secondaryAdUnitId: String? = null, // 三方 Ad Unit ID
    val waterfallName: String? = null,
    val creativeId: String? = null,
    val currency: String? = null,
    val adValue: Double? = null,
    val precision: Int? = null,  // 0-3: 0=undefined, 1=estimated, 2=publisher_defined, 3=exact
    // 保留字段（暂不使用）
    val adVersionCode: String? = null,
    val placementType: String? = null,
    val readyStatus: String? = null,
    var appharbrShowState: String? = null,  // 验证结果
    val validRevenue: String? = null  // 收益归因结果
) {
    /**
     * 用非空的新值替换 adRequestId、adShowId、position，其余字段保持不变
     */
    fun withIds(
        adRequestId: String? = null,
        adShowId: String? = null,
        position: String? = null
    ): AdEventContext =
        copy(
            adRequestId = adRequestId ?: this.adRequestId,
            adShowId = adShowId ?: this.adShowId,
            position = position ?: this.position
        )

    companion object {
        // primaryNetwork keeps its default "max", and adRequestId and every media or revenue field
        // start as null. A request id can only be added afterwards, through withIds or copy.
        fun create(
            adType: AdType,
            adUnitId: String,
            placementId: String,
            placement: String?,
            planId: String,
            planName: String,
            adShowId: String?,
            position: String?,
            appharbrVoiceSwitch: String? = null,
            appharbrMaterialSwitch: String? = null,
            appharbrApikey: String?,
        ): AdEventContext {
            return AdEventContext(
                adType = adType,
                adUnitId = adUnitId,
                placementId = placementId,
                placement = placement,
                mediation = "max",
                planId = planId,
                planName = planName,
                adShowId = adShowId,
                position = position,
                appharbrVoiceSwitch = appharbrVoiceSwitch,
                appharbrMaterialSwitch = appharbrMaterialSwitch,
                appharbrApikey = appharbrApikey
            )
        }

        /**
         * 将 precision 字符串转换为数值
         */
        fun parsePrecision(precision: String?): Int? {
            // The label match ignores case, so "Exact" gives 3. Any other text falls back to
            // integer parsing, so "2" gives 2, "7" gives 7 unchanged, and "high" or null gives
            // null.
            return when (precision?.lowercase()) {
                "exact" -> 3
                "publisher_defined" -> 2
                "estimated" -> 1
                "undefined" -> 0
                else -> precision?.toIntOrNull()
            }
        }
    }
}
