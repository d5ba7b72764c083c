/*
 * Receives attribution data as a raw map with untyped keys and values.
 */
package com.game.opsdk.user

/** 归因数据回调。 */
interface AttributionDataCallback {
    fun onAttributionDataReceived(originalData: Map<*, *>)
}
