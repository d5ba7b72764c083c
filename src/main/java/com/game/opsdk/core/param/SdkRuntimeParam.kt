/*
 * Holds mutable runtime values, volatile so writes show across threads.
 */
package com.game.opsdk.core.param

object SdkRuntimeParam {
    /** 广告 SDK 版本号 */
    @Volatile
    var adSdkVersion: String = "1.2.6"

    @Volatile
    var userDuId: String = ""

}
