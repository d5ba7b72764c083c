/*
 * Loads ad configuration at startup. It retries the network fetch within a five-second window,
 * then applies either the fetched data or a local fallback picked by AdConfigManager. On network
 * success the data is written to disk before it becomes cachedNetworkData and is parsed and
 * preloaded, and the source is reported as network. On fallback, the local source's name is
 * reported instead.
 */
package com.game.opsdk.ad.manager

import analytics2.AdAppInfo
import com.game.opsdk.ad.report.AdEventReporter
import com.game.opsdk.utils.log.OpLogUtil
import kotlinx.coroutines.delay

/**
 * 启动配置拉取器。
 *
 * 在 5 秒约束窗口内拉取配置并预热广告计划；
 * 若窗口内拉取失败则降级到本地磁盘缓存 / assets 回退。
 *
 * 通过 [AdConfigManager] 持有所有状态依赖，自身为无状态逻辑编排器。
 */
internal class StartupConfigLoader(private val configManager: AdConfigManager) {

    /**
     * 5秒约束窗口内拉取配置，成功后刷新 lastSuccessfulFetchMs。
     */
    suspend fun loadStartupConfig() {
        configManager.migrateIfNeeded()
        val appId = AdAppInfo.appId ?: "未配置"
        val cachedVersion = configManager.loadCachedVersion()
        OpLogUtil.d("OPAdLog", "[AD-CFG] ===== 启动配置拉取开始 ===== appId=$appId cachedVersion=$cachedVersion 窗口=5s")

        val windowDeadlineMs = System.currentTimeMillis() + 5_000L
        var attemptCount = 0
        // Starts as FetchError so that, if the deadline passes before any attempt, control reaches
        // the local fallback branch.
        var fetchResult: FetchResult = FetchError

        // 窗口内重试逻辑：每次继续重试前必有 delay(1000)，不存在无延迟死循环。
        // 循环出口：成功 / 非可重试错误 / 截止时间已到 / 剩余窗口不足（<=1s）。
        while (true) {
            // The deadline is checked only before each attempt. A single tryFetchOnce call is not
            // cut off, so the last one can finish after five seconds.
            if (System.currentTimeMillis() >= windowDeadlineMs) break

            val remainingMs = windowDeadlineMs - System.currentTimeMillis()
            OpLogUtil.d("OPAdLog", "[AD-CFG] 第 ${attemptCount + 1} 次请求（窗口剩余 ${remainingMs / 1000}s）")
            fetchResult = configManager.tryFetchOnce()
            attemptCount++

            if (fetchResult is AdSuccess || fetchResult !is FetchError) {
                break
            }
            // 检查后续是否还有 delay 的余量：剩余窗口不足 1 秒时，本轮 delay 后就已超出窗口，提前退出。
            val remainingAfter = windowDeadlineMs - System.currentTimeMillis()
            // With 0.2 s requests, attempts start near 0, 1.2, 2.4, 3.6 and 4.8 s. After the
            // fifth, about 0 ms remain, so the loop stops after five requests.
            if (remainingAfter <= 1000L) {
                OpLogUtil.w("OPAdLog", "[AD-CFG] 剩余窗口不足，停止重试，已重试 $attemptCount 次")
                break
            }
            OpLogUtil.w("OPAdLog", "[AD-CFG] 接口报错，1s 后重试，剩余窗口 ${remainingAfter / 1000}s，已重试 $attemptCount 次")
            delay(1000L)
        }
        OpLogUtil.d("OPAdLog", "[AD-CFG] 窗口结束，结果=${fetchResult::class.simpleName}，共请求 $attemptCount 次")

        when (fetchResult) {
            is AdSuccess -> {
                val data = fetchResult.data
                // lastSuccessfulFetchMs is refreshed only on this network path, never on a local
                // fallback.
                configManager.lastSuccessfulFetchMs = System.currentTimeMillis()
                configManager.diskCache.write(data)
                configManager.cachedNetworkData = data
                OpLogUtil.d("OPAdLog", "[AD-CFG] 窗口内成功：网络数据 version=${data.version}，落盘完成，开始解析计划")
                configManager.calculateAndPreload(data)
                AdEventReporter.reportConfigDataSource("network")
                OpLogUtil.d("OPAdLog", "[AD-CFG] ===== 启动配置完成（来源=network, version=${data.version}）=====")
            }
            else -> {
                // An EmptyFetchResult ends the loop on its first occurrence and still goes to the
                // local fallback.
                val reason = when (fetchResult) {
                    is EmptyFetchResult -> "接口返回空数据(版本未变)"
                    else -> "5秒窗口超时/接口异常"
                }
                OpLogUtil.w("OPAdLog", "[AD-CFG] 窗口内无网络数据：$reason，尝试本地回退")
                val localResult = configManager.selectLocalFallback()
                if (localResult != null) {
                    val localData = localResult.data
                    configManager.cachedNetworkData = localData
                    OpLogUtil.d("OPAdLog", "[AD-CFG] 本地回退成功：来源=${localResult.source} version=${localData.version}，开始解析计划")
                    configManager.calculateAndPreload(localData)
                    AdEventReporter.reportConfigDataSource(localResult.source)
                    OpLogUtil.d("OPAdLog", "[AD-CFG] ===== 启动配置完成（来源=${localResult.source}, version=${localData.version}）=====")
                } else {
                    // With no local source, calculateAndPreload is not called, cachedNetworkData
                    // is not assigned and no data source is reported.
                    OpLogUtil.e("OPAdLog", "[AD-CFG] ===== 启动配置失败：本地缓存和 assets 均无可用广告配置 =====")
                }
            }
        }
    }
}
