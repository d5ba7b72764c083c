package com.game.opsdk.analytic.core.model

import com.google.gson.Gson

/**
 * 应用元数据快照。
 */
data class AppInfoSnapshot(
    /** 应用包名。 */
    val appBundleId: String,
    /** 用户可见版本号。 */
    val appVersionName: String,
    /** 自增版本号。 */
    val appVersionCode: Long,
    /** 统计 SDK 版本。 */
    val analyticsSdkVersion: String,
    /** 安装时间戳。 */
    val installTimestamp: Long,
    /** 最后更新时间戳。 */
    val updateTime: Long,
    /** 接入方产品 ID。 */
    val productId: String,
    /** 渠道标识。 */
    val channel: String,
    /** 构建类型。 */
    val buildType: String,
    /** AdSDK 版本。 */
    val adsdkVersion: String
) {
    /**
     * 由 `appVersionCode` 与 `appVersionName` 组合而成的指纹。
     */
    fun fingerprint(): String = "$appVersionCode|$appVersionName"

    /** 序列化为 JSON 字符串。 */
    fun toJson(): String = gson.toJson(this)

    /** 转为以下划线命名为键的 Map。 */
    fun toMap(): Map<String, Any> = mapOf(
        "app_bundle_id" to appBundleId,
        "app_version_code" to appVersionCode,
        "app_version_name" to appVersionName,
        "analytics_sdk_version" to analyticsSdkVersion,
        "install_timestamp" to installTimestamp,
        "update_time" to updateTime,
        "product_id" to productId,
        "channel" to channel,
        "build_type" to buildType,
        "adsdk_version" to adsdkVersion
    )

    companion object {
        // One Gson instance is shared by every snapshot, and Gson is thread-safe. toJson keys
        // follow the camelCase property names, unlike the snake_case keys of toMap, so the two
        // outputs are not interchangeable.
        @JvmField val gson: Gson = Gson()
    }
}
