/*
 * Sets OpLogUtil.isDebug, which gates only OpLogUtil.json.
 */
package com.game.opsdk.utils.log

object OpLogUtils {
    fun initialize(debug: Boolean) {
        OpLogUtil.isDebug = debug
    }
}
