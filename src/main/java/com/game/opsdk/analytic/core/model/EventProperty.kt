/*
 * Holds the common properties stamped on each event. Gson serializes with the SerializedName keys,
 * while toMap writes the same snake_case keys by hand, so the two lists must be edited together.
 * The network and country defaults are evaluated when each instance is built, so every instance
 * captures the device state at that moment. The network status is null if ContextHolder has no
 * Application yet.
 */
package com.game.opsdk.analytic.core.model

import com.game.opsdk.utils.ContextHolder
import com.game.opsdk.utils.DeviceUtils
import com.google.gson.annotations.SerializedName

/**
 * 事件公共属性（会话、AB 标签、网络与国家），上报与入库时使用下划线命名的键。
 */
data class EventProperty(
    @SerializedName("ses_id") val sesId: String? = null,
    @SerializedName("ses_num") val sesNum: String? = null,
    @SerializedName("ses_event_num") val sesEventNum: String? = null,
    @SerializedName("abtest_dyeing_tag") val abtestDyeingTag: String? = null,
    @SerializedName("user_abtest") val userAbtest: String? = null,
    @SerializedName("adtest_tag") val adtestTag: String? = null,
    @SerializedName("abtest_group_id") val abtestGroupId: String? = null,
    @SerializedName("abtest_all_tag") val abtestAllTag: String? = null,
    @SerializedName("network_status") val network: String? = ContextHolder.getApplication()?.let { DeviceUtils.getNetworkStatus(it) },
    @SerializedName("local_country") val localCountry: String? = DeviceUtils.getDeviceCountry(),
    @SerializedName("limited_track") val limitedTrack: String? = null,
    @SerializedName("ses_start_timestamp") val sesStartTimestamp: Long? = null
) {
    // Null values stay in the map; callers that must drop them can use withoutNulls.
    fun toMap(): Map<String, Any?> = mapOf(
        "ses_id" to sesId,
        "ses_num" to sesNum,
        "ses_event_num" to sesEventNum,
        "abtest_dyeing_tag" to abtestDyeingTag,
        "user_abtest" to userAbtest,
        "adtest_tag" to adtestTag,
        "abtest_group_id" to abtestGroupId,
        "abtest_all_tag" to abtestAllTag,
        "network_status" to network,
        "local_country" to localCountry,
        "limited_track" to limitedTrack,
        "ses_start_timestamp" to sesStartTimestamp
    )
}
