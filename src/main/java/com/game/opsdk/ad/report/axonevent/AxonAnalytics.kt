package com.game.opsdk.ad.report.axonevent

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.game.opsdk.ad.manager.AdLifecycleManager
import com.game.opsdk.ad.provider.max.MaxAdSDK
import com.game.opsdk.utils.log.OpLogUtil

/**
 * Axon 统计封装类
 *
 * 提供 Axon 事件追踪和深度链接处理功能。
 *
 * 主要功能：
 * - 处理深度链接（Deep Link）
 * - 追踪自定义事件
 */
object AxonAnalytics {

    /**
     * 尝试将字符串转换为数字
     *
     * 先按浮点数解析，若值为整数则返回 Int，否则返回 Double。
     * 如果字符串为空或转换失败，返回原始字符串。
     */
    private fun convertStringToNumber(str: String): Any? {
        if (str.isEmpty()) return str
        return try {
            val doubleValue = str.toDouble()
            // Whole values become Int, so "3.0" and "3" both give 3, while "2.5" stays 2.5.
            // Whole values outside the Int range become Long when the text is a plain integer,
            // otherwise they stay Double. "NaN" and "Infinity" fail the
            // remainder test and stay Double.
            if (doubleValue % 1.0 == 0.0) {
                if (doubleValue >= Int.MIN_VALUE && doubleValue <= Int.MAX_VALUE) {
                    doubleValue.toInt()
                } else {
                    str.toLongOrNull() ?: doubleValue
                }
            } else {
                doubleValue
            }
        } catch (e: NumberFormatException) {
            str
        }
    }

    /**
     * 检查是否是许可证检查异常
     *
     * 检查异常类型、消息和堆栈跟踪，识别许可证检查相关异常
     */
    private fun isLicenseCheckException(exception: Throwable?): Boolean {
        if (exception == null) return false

        val className = exception.javaClass.name
        val message = exception.message
        val stackTrace = exception.stackTrace

        // 检查异常类名
        if (className.contains("LicenseCheckException", ignoreCase = true) ||
            className.contains("LicenseCheck", ignoreCase = true) ||
            className.contains("pairip", ignoreCase = true)
        ) {
            return true
        }

        // 检查异常消息
        if (message != null) {
            if (message.contains("Licensing service unexpectedly disconnected", ignoreCase = true) ||
                message.contains("LicenseCheck", ignoreCase = true) ||
                message.contains("pairip", ignoreCase = true)
            ) {
                return true
            }
        }

        // 递归检查 cause
        if (exception.cause != null && isLicenseCheckException(exception.cause)) {
            return true
        }

        // 检查堆栈跟踪中是否包含许可证检查相关的类
        for (element in stackTrace) {
            val elementClassName = element.className
            if (elementClassName.contains("LicenseCheck", ignoreCase = true) ||
                elementClassName.contains("pairip", ignoreCase = true)
            ) {
                return true
            }
        }

        return false
    }

    /**
     * 处理深度链接
     *
     * 从 Activity 的 Intent 中获取深度链接 URI，并转发给 AppLovin SDK 处理。
     * 如果未提供 Intent，将尝试从主 Activity 获取。
     *
     * @param intent 可选的 Intent 对象，如果为 null 则尝试从主 Activity 获取
     */
    fun processIntent(intent: Intent?) {
        try {
            // Falls back to the main activity's intent. If that is unavailable too, activityIntent
            // is null and nothing is posted.
            val activityIntent = intent ?: run {
                val mainActivity = AdLifecycleManager.mainActivity?.get() as? Activity
                mainActivity?.intent
            }

            val deepLinkUri = activityIntent?.data
            if (activityIntent?.action == Intent.ACTION_VIEW && deepLinkUri != null) {
                // Runs on the main thread 300 ms later, whatever thread called in. The outer try
                // cannot catch failures that happen here later, hence the inner one.
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        val axonSDK = MaxAdSDK.getSdk()
                        axonSDK?.processDeepLink(deepLinkUri)
                    } catch (e: Exception) {
                        // Neither kind of failure is rethrown; a license-check failure only lowers
                        // the log level to a warning.
                        if (isLicenseCheckException(e)) {
                            OpLogUtil.w(
                                "AxonAnalytics",
                                "处理深度链接时检测到许可证检查异常（已忽略）",
                                e
                            )
                            OpLogUtil.w(
                                "AxonAnalytics",
                                "可能是外部应用（如 Google Play）进程被杀死导致服务断开"
                            )
                        } else {
                            OpLogUtil.e("AxonAnalytics", "处理深度链接时发生异常", e)
                        }
                    }
                }, 300) // 延迟 300 毫秒执行
            }
        } catch (e: Exception) {
            if (isLicenseCheckException(e)) {
                OpLogUtil.w("AxonAnalytics", "processIntent 时检测到许可证检查异常（已忽略）", e)
            } else {
                OpLogUtil.e("AxonAnalytics", "processIntent 时发生异常", e)
            }
        }
    }

    /**
     * 追踪事件
     *
     * 发送自定义事件到 Axon 分析平台。
     * 字符串参数会尝试转换为数字，其余参数原样发送。
     *
     * @param eventName 事件名称（不能为 null）
     * @param eventParams 事件参数（可选，默认为空 Map）
     */
    fun trackEvent(eventName: String, eventParams: Map<String, Any?>? = emptyMap()) {
        // A null map is sent as an empty map. Only strings are changed; every other value, null
        // included, passes through unchanged.
        val parsedParams = eventParams?.mapValues { (_, value) ->
            when (value) {
                is String -> convertStringToNumber(value)
                is Number, is Boolean, is Char -> value
                null -> null
                else -> value
            }
        } ?: emptyMap()

        OpLogUtil.d("Axon 追踪事件：$eventName, $parsedParams")
        // If the SDK or its event service is null, the event is logged but dropped.
        MaxAdSDK.getSdk()?.eventService?.trackEvent(eventName, parsedParams)
    }
}
