/*
 * Runs a one-shot timer on the main dispatcher. When the timer fires and attribution has not gone
 * live, it switches SdkReadiness to the stable fallback and notifies the AB config refresh
 * registry. start does nothing while started is set. cancelPending, which SdkReadiness calls when
 * live attribution arrives, stops the timer but leaves started set, so a later start is still
 * ignored. cancel also clears started, so start can arm the timer again.
 */
package com.game.opsdk.core.bootstrap

import com.game.opsdk.core.api.AbConfigRefreshNotifierRegistry
import com.game.opsdk.utils.log.OpLogUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 归因 live 未在超时窗口内到达时，启用 stable 兜底并通知 AB 刷新。
 */
object AttributionTimeoutGate {
    /**
     * SupervisorJob keeps one failed timer from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @Volatile
    private var job: Job? = null

    @Volatile
    private var started = false

    const val DEFAULT_TIMEOUT_MS = 3000L

    fun start(timeoutMs: Long = DEFAULT_TIMEOUT_MS) {
        if (started) return
        started = true
        job = scope.launch {
            delay(timeoutMs)
            onTimeout(timeoutMs)
        }
        OpLogUtil.d("AttributionTimeoutGate", "已启动归因 timeout 门闩: ${timeoutMs}ms")
    }

    fun cancel() {
        cancelPending()
        started = false
    }

    fun cancelPending() {
        job?.cancel()
        job = null
        OpLogUtil.d("AttributionTimeoutGate", "归因 live 已到达，取消 timeout 门闩")
    }

    private fun onTimeout(timeoutMs: Long) {
        if (SdkReadiness.attributionLive) {
            OpLogUtil.d("AttributionTimeoutGate", "归因 live 已到达，跳过 timeout")
            return
        }
        OpLogUtil.d("AttributionTimeoutGate", "归因 live 超时 (${timeoutMs}ms)，启用 stable 兜底")
        SdkReadiness.markAttributionStableFallback()
        try {
            AbConfigRefreshNotifierRegistry.notifyRefreshConfig()
        } catch (e: Exception) {
            OpLogUtil.e("AttributionTimeoutGate", "timeout 后通知 AB 刷新失败", e)
        }
    }
}
