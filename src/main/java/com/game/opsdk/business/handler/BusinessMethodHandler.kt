/*
 * Handles calls to the "business" module by method name. `handle` dispatches only
 * "reportGrtThreshold", which checks the params map and passes the values to OpBusinessSdk.
 * Unknown methods, bad params and exceptions thrown while handling all come back as a map with
 * success false and an error message, so callers need not catch them.
 */
package com.game.opsdk.business.handler

import android.app.Application
import com.game.opsdk.business.OpBusinessSdk
import com.game.opsdk.core.api.MethodHandler
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 业务模块方法处理器
 */
class BusinessMethodHandler : MethodHandler {
    
    private val TAG = "BusinessMethodHandler"
    private var context: Application? = null
    
    /**
     * 设置 Context
     * @param context Application Context
     */
    fun setContext(context: Application?) {
        this.context = context
    }
    
    override fun getModuleName(): String {
        return "business"
    }
    
    override fun getSupportedMethods(): List<String> {
        return listOf(
            "reportGrtThreshold"
        )
    }
    
    override fun handle(method: String, params: Map<String, Any?>?): Any? {
        // Catching Exception here turns a failure inside a handler into a result map instead of
        // letting it reach the caller.
        return try {
            when (method) {
                "reportGrtThreshold" -> {
                    handleReportGrtThreshold(params)
                }
                else -> {
                    OpLogUtil.e(TAG, "Unknown method: $method")
                    mapOf("success" to false, "error" to "Unknown method: $method")
                }
            }
        } catch (e: Exception) {
            OpLogUtil.e(TAG, "Error handling method: $method", e)
            mapOf("success" to false, "error" to "Error handling method: $method")
        }
    }
    
    /**
     * 处理 reportGrtThreshold 方法
     */
    private fun handleReportGrtThreshold(params: Map<String, Any?>?): Any? {
        if (params == null) {
            OpLogUtil.e(TAG, "params is required for reportGrtThreshold")
            return mapOf("success" to false, "error" to "params is required")
        }
        
        // A Number or numeric String is accepted. For example, "12.5" becomes 12.5, while "abc"
        // becomes null and is rejected. The check below also rejects 0 and negative values.
        val thresholdValue = when (val value = params["thresholdValue"]) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull()
            else -> null
        }
        if (thresholdValue == null || thresholdValue <= 0) {
            OpLogUtil.e(TAG, "thresholdValue is required for reportGrtThreshold")
            return mapOf("success" to false, "error" to "thresholdValue is required")
        }
        
        // A Number is cut to an Int, so 2.9 becomes 2. A String must be integer text, so "2.0"
        // gives null and fails. There is no range check, so 0 or a negative type passes.
        val thresholdType = when (val value = params["thresholdType"]) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        } ?: run {
            OpLogUtil.e(TAG, "thresholdType is required for reportGrtThreshold")
            return mapOf("success" to false, "error" to "thresholdType is required")
        }
        
        OpBusinessSdk.reportGrtThreshold(thresholdValue, thresholdType)
        return mapOf("success" to true)
    }
}
