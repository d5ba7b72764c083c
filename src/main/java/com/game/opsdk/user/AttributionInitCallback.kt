/*
 * Reports the result of attribution SDK setup: success, or failure with an error message.
 */
package com.game.opsdk.user

/** 归因 SDK 初始化结果回调。 */
interface AttributionInitCallback {
    fun onAttributionInitSuccess()
    fun onAttributionInitFailed(error: String)
}
