/*
 * Carries the app facts attached to uploads, with empty or zero defaults, plus a process-wide
 * cache for package info and the debuggable flag.
 */
package com.game.opsdk.analytic.core.model

import android.content.pm.PackageInfo

/** 应用信息，字段同 [AppInfoSnapshot]；[adsdkVersion] 在打包上报前更新为运行时值。 */
data class AppInfo(
    val appBundleId: String = "",
    val appVersionName: String = "",
    val appVersionCode: Long = 0L,
    val analyticsSdkVersion: String = "",
    val installTimestamp: Long = 0L,
    val updateTime: Long = 0L,
    val productId: String = "",
    val channel: String = "",
    val buildType: String = "",
    var adsdkVersion: String = ""
) {
    companion object {
        /** 首次查询后缓存的包信息与可调试标记。 */
        @Volatile var cachedPackageInfo: PackageInfo? = null
        /**
         * Null means the flag has not been looked up yet.
         */
        @Volatile var cachedIsDebug: Boolean? = null
    }
}
