/*
 * Helps apps that run several processes use WebView. configureEarly gives each non-main process
 * its own WebView data directory suffix, taken from its process name, and
 * disableWebViewIfSupported turns WebView off in the current process. Both act only on API 28 and
 * above and must run before WebView is first used in the process. resolveProcessName supplies the
 * name through the system API on API 28+ and through the running-process list on older versions.
 */
package com.game.opsdk.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.webkit.WebView
import com.game.opsdk.utils.log.OpLogUtil

/**
 * WebView 多进程治理工具：为子进程隔离 WebView 数据目录，并可在当前进程禁用 WebView。
 */
object WebViewProcessGuard {

    /**
     * 早期配置（必须在任何 WebView 初始化前调用）。
     * - 主进程：不设置 dataDirectorySuffix
     * - 子进程：按进程名后缀设置，保证每个子进程独立目录
     */
    @JvmStatic
    fun configureEarly(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val appPkg = context.packageName
        val processName = resolveProcessName(context) ?: return
        // The main process runs under the package name and keeps the default directory.
        if (appPkg == processName) {
            OpLogUtil.d("WebViewProcessGuard", "main process, skip setDataDirectorySuffix")
            return
        }
        // 取最后一个 ':' 之后的部分作为后缀，没有则使用默认值
        val colonIndex = processName.lastIndexOf(':')
        // For example, com.app:push gives push, while a name ending in ':' or containing no ':'
        // gets sub_process.
        val suffix =
            if (colonIndex >= 0 && colonIndex < processName.length - 1) {
                processName.substring(colonIndex + 1)
            } else {
                "sub_process"
            }
        try {
            // Throws IllegalStateException if WebView is already initialized in this process; that
            // case is logged as a warning below.
            WebView.setDataDirectorySuffix(suffix)
            OpLogUtil.d("WebViewProcessGuard", "sub-process suffix applied: $suffix (process=$processName)")
        } catch (e: IllegalStateException) {
            OpLogUtil.w("WebViewProcessGuard", "setDataDirectorySuffix failed, WebView may already initialized: $processName", e)
        } catch (e: Throwable) {
            OpLogUtil.e("WebViewProcessGuard", "setDataDirectorySuffix unexpected error: $processName", e)
        }
    }

    /**
     * 在当前进程禁用 WebView（仅 API 28 及以上）。
     */
    @JvmStatic
    fun disableWebViewIfSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        try {
            WebView.disableWebView()
            OpLogUtil.d("WebViewProcessGuard", "WebView disabled for current process")
        } catch (t: Throwable) {
            OpLogUtil.w("WebViewProcessGuard", "WebView.disableWebView failed", t)
        }
    }

    /**
     * 解析当前进程名（尽量通过系统 API）。
     */
    @JvmStatic
    fun resolveProcessName(context: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName()
        }
        return try {
            val pid = android.os.Process.myPid()
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Matches this pid against the running processes; a missing list or no match gives
            // null, which makes configureEarly skip.
            val infos = am.runningAppProcesses ?: return null
            infos.firstOrNull { it.pid == pid }?.processName
        } catch (e: Exception) {
            OpLogUtil.w("WebViewProcessGuard", "resolveProcessName failed", e)
            null
        }
    }
}
