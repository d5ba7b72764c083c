/*
 * Contract for an attribution SDK: a result callback, an init flag, an initialize call and an id
 * getter.
 */
package app.abtest

import app.ad.AttributionCallbackRelay

/** 归因 SDK 提供者。 */
interface AttributionChannelBase {
    var callback: AttributionCallbackRelay?
    val initialized: Boolean
    fun initialize(appKey: String, debug: Boolean, currentUid: String?)
    fun getAppsFlyerId(): String
}
