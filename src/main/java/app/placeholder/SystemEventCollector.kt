/*
 * Connects SessionManager lifecycle callbacks to heartbeat-based engagement tracking and to the
 * upload manager's foreground state. A coroutine ticks every 10 seconds. After 18 ticks, or on
 * background, the time since lastReportTime is clamped to the tick count and sent to
 * trackEngagement. Foreground restarts the heartbeat, and background flushes engagement and stops
 * it. heartbeatCount and lastReportTime are read and reset together under the instance lock.
 */
package app.placeholder

import ad.core.SessionManager
import android.app.Application
import android.os.SystemClock
import app.abtest.AnalyticsHolder
import com.game.opsdk.utils.log.OpLogUtil
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import upload.BackgroundStopLambda
import upload.ForegroundResumeLambda

class SystemEventCollector {
    
    var engine: SessionManager? = null
    
    /**
     * Start of the current engagement window in elapsedRealtime; it is reset whenever the count is
     * cleared, so both describe the same window.
     */
    @Volatile
    var lastReportTime: Long = SystemClock.elapsedRealtime()
    
    var eventReporter: ((eventName: String, eventParams: MutableMap<String, Any?>) -> Unit)? = null
    
    // 心跳间隔 10 秒，积累 18 次约 3 分钟
    var heartbeatJob: Job? = null
    /**
     * Ticks completed since the last report or reset; this count bounds the reported duration.
     */
    val heartbeatCount = AtomicInteger(0)
    
    /**
     * With SupervisorJob, one failed heartbeat coroutine does not cancel the scope, so later
     * launches still run.
     */
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    /**
     * 初始化采集器
     *
     * @param eventReporter 事件上报回调
     */
    fun start(
        application: Application,
        eventReporter: (eventName: String, eventParams: MutableMap<String, Any?>) -> Unit
    ): Unit {
        this.eventReporter = eventReporter
        // 初始化 SessionManager
        engine = SessionManager.getInstance()
        engine?.initialize(
            application = application,
            eventCallback = { eventName, eventParams ->
                this.reportEvent(eventName, eventParams.orEmpty())
            },
            onBackground = {
                this.onAppBackground()
            },
            onForeground = {
                this.onAppForeground()
            }
        )

        // 检查是否已经初始化，避免重复启动心跳
        if (heartbeatJob?.isActive == true) {
            OpLogUtil.d("SystemEventCollector", "Heartbeat already running")
        } else {
            // Count and timestamp are reset together so the new loop measures a fresh window.
            synchronized(this) {
                heartbeatCount.set(0)
                lastReportTime = SystemClock.elapsedRealtime()
            }
            // The loop gets the launched coroutine's own scope, so its isActive check ends once
            // this job is cancelled.
            heartbeatJob = scope.launch { heartbeatLoop(this) }
        }
        
        OpLogUtil.d("SystemEventCollector", "SystemEventCollector initialized")
    }
    
    /**
     * 应用回到前台时的回调
     */
    private fun onAppForeground(): Unit {
        OpLogUtil.d("SystemEventCollector", "App foreground, restarting heartbeat")
        if (heartbeatJob?.isActive == true) {
            OpLogUtil.d("SystemEventCollector", "Heartbeat already running")
        } else {
            synchronized(this) {
                heartbeatCount.set(0)
                lastReportTime = SystemClock.elapsedRealtime()
            }
            heartbeatJob = scope.launch { heartbeatLoop(this) }
        }

        try {
            val analytics = AnalyticsHolder.client
            if (analytics != null) {
                val uploadManager = analytics.uploadManager
                uploadManager.isForeground = true
                try {
                    // Resume work runs on the upload manager's own scope, not on this collector's.
                    uploadManager.scope.launch { ForegroundResumeLambda(uploadManager)() }
                } catch (e: Exception) {
                    OpLogUtil.e("UploadManager", "[lifecycle] 应用回到前台回调异常", e)
                }
            }
        } catch (e: Exception) {
            OpLogUtil.e("SystemEventCollector", "Failed to notify UploadManager on foreground", e)
        }
    }

    private fun onAppBackground(): Unit {
        // Engagement is measured and the heartbeat stopped before the upload manager learns of the
        // background state.
        flushEngagement()
        try {
            val analytics = AnalyticsHolder.client
            if (analytics != null) {
                val uploadManager = analytics.uploadManager
                uploadManager.isForeground = false
                try {
                    uploadManager.scope.launch { BackgroundStopLambda(uploadManager)() }
                } catch (e: Exception) {
                    OpLogUtil.e("UploadManager", "[lifecycle] 应用进入后台回调异常", e)
                }
            }
            OpLogUtil.d("SystemEventCollector", "通知应用进入后台")
        } catch (e: Exception) {
            OpLogUtil.e("SystemEventCollector", "Failed to notify UploadManager on background", e)
        }
    }

    private fun flushEngagement(): Unit {
        val sessionDurationMs = synchronized(this) {
            // getAndSet reads and clears the count in one step, so ticks that arrive later start a
            // new window.
            val count = heartbeatCount.getAndSet(0)
            if (count <= 0) {
                0L
            } else {
                val now = SystemClock.elapsedRealtime()
                val rawMs = (now - lastReportTime).coerceAtLeast(0L)
                // Clamps the elapsed gap to between count and count+1 ticks. For example, 5 ticks
                // with 80000 ms elapsed gives 60000, 55000 ms stays 55000, and 30000 ms becomes
                // 50000.
                val minSessionMs = count * 10000L
                val maxSessionMs = minSessionMs + 10000L
                val finalMs = rawMs.coerceIn(minSessionMs, maxSessionMs)
                lastReportTime = now
                finalMs
            }
        }
        // Zero means no tick completed since the last reset, so nothing is tracked.
        if (sessionDurationMs > 0) {
            engine?.trackEngagement(sessionDurationMs)
            OpLogUtil.d("SystemEventCollector", "Reported app engagement on background: ${sessionDurationMs}ms")
        }
        stopHeartbeat()
        OpLogUtil.d("SystemEventCollector", "App background, heartbeat stopped")
    }

    private fun stopHeartbeat(): Unit {
        // Cancelling ends the loop at its next delay. The count and timestamp are then reset so a
        // restart measures from now.
        heartbeatJob?.cancel()
        heartbeatJob = null
        synchronized(this) {
            heartbeatCount.set(0)
            lastReportTime = SystemClock.elapsedRealtime()
        }
        OpLogUtil.d("SystemEventCollector", "Heartbeat stopped")
    }
    
    private fun reportEvent(
        eventName: String,
        eventParams: Map<String, Any?>
    ): Unit {
        try {
            // Params are copied into a new mutable map for the reporter. A reporter exception is
            // logged and does not propagate back to the caller.
            eventReporter?.invoke(eventName, eventParams.toMutableMap())
            OpLogUtil.d("SystemEventCollector", "System event reported: $eventName")
        } catch (e: Exception) {
            OpLogUtil.e("SystemEventCollector", "Failed to report system event: $eventName", e)
        }
    }
    
    private suspend fun heartbeatLoop(scope: CoroutineScope) {
        while (scope.isActive) {
            delay(10000) // 每 10 秒检查一次
            // The tick is counted before the threshold check. At 18 ticks, about three minutes,
            // the window is reported and the count returns to zero, so reports repeat while the
            // loop runs.
            val currentCount = heartbeatCount.incrementAndGet()
            OpLogUtil.d("SystemEventCollector", "心跳次数: $currentCount (${currentCount * 10000L / 1000}s)")
            
            // 检查是否达到上报阈值
            if (currentCount >= 18) {
                // 达到 3 分钟，开始上报
                val sessionDurationMs = synchronized(this@SystemEventCollector) {
                    val count = heartbeatCount.getAndSet(0)
                    if (count <= 0) {
                        0L
                    } else {
                        val now = SystemClock.elapsedRealtime()
                        val rawMs = (now - lastReportTime).coerceAtLeast(0L)
                        // This is the same clamp as in flushEngagement. With count 18 the reported
                        // duration stays between 180000 and 190000 ms.
                        val minSessionMs = count * 10000L
                        val maxSessionMs = minSessionMs + 10000L
                        val finalMs = rawMs.coerceIn(minSessionMs, maxSessionMs)
                        lastReportTime = now
                        finalMs
                    }
                }
                if (sessionDurationMs > 0) {
                    engine?.trackEngagement(sessionDurationMs)
                }
            }
        }
    }
    
    companion object {
        @Volatile
        var instance: SystemEventCollector? = null
    }
}
