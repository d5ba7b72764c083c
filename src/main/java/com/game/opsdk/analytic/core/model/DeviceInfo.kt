/*
 * Holds one device's attributes; every field has a default (empty strings, zeros, false, platform
 * "Android"), so DeviceInfo() can be built with nothing known and copy() can fill fields later.
 */
package com.game.opsdk.analytic.core.model

/** 设备信息。 */
data class DeviceInfo(
    val platform: String = "Android",
    val osVersion: String = "",
    val resolution: String = "",
    val inch: Double = 0.0,
    val memory: Int = 0,
    val cpuCores: Int = 0,
    /** 设备分类标识。 */
    val deviceCategory: String = "",
    /** 网络状态标签。 */
    val networkStatus: String = "",
    /** 时区偏移（秒）。 */
    val timeZoneOffsetSeconds: Int = 0,
    val language: String = "",
    val deviceManufacturer: String = "",
    val deviceBrandName: String = "",
    val deviceModelName: String = "",
    val androidId: String = "",
    val userAgent: String = "",
    val screenDensity: String = "",
    val isEmulator: Boolean = false,
    val isRooted: Boolean = false
) {
    /**
     * The companion has no members; its presence lets companion extension functions be declared
     * and called on DeviceInfo itself.
     */
    companion object
}
