/*
 * Wraps android.util.Log with a default "OpSdk" tag for overloads that take no tag. Only json
 * reads isDebug; d, i, w and e always write to Log.
 */
package com.game.opsdk.utils.log

import android.util.Log

/**
 * SDK 日志工具。Java 通过 OpLogUtil.Companion 调用。
 */
class OpLogUtil {
    companion object {
        private const val DEFAULT_TAG = "OpSdk"

        @Volatile
        var isDebug: Boolean = false

        fun d(tag: String, msg: String) {
            Log.d(tag, msg)
        }

        fun d(msg: String) = d(DEFAULT_TAG, msg)

        fun i(tag: String, msg: String) {
            Log.i(tag, msg)
        }

        fun w(tag: String, msg: String, tr: Throwable? = null) {
            Log.w(tag, msg, tr)
        }

        fun w(msg: String) = w(DEFAULT_TAG, msg)

        fun e(tag: String, msg: String, tr: Throwable? = null) {
            Log.e(tag, msg, tr)
        }

        fun e(msg: String, tr: Throwable? = null) = e(DEFAULT_TAG, msg, tr)

        /** 仅在调试时打印 JSON */
        fun json(tag: String, json: String?) {
            // A null JSON string is logged as the text "null".
            if (isDebug) Log.d(tag, json ?: "null")
        }
    }
}
