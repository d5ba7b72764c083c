/*
 * Persists one OPNetWorkAdData snapshot as JSON in a fixed file under the app's filesDir, and
 * reads it back or deletes it. Each method catches and logs its own exceptions, so callers see a
 * failure only as a write with no effect or a null read.
 */
package com.game.opsdk.ad.manager

import android.app.Application
import com.game.opsdk.ad.model.OPNetWorkAdData
import com.game.opsdk.utils.log.OpLogUtil
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File

/**
 * 广告网络配置磁盘缓存（持久化到文件系统）。
 *
 * 将完整的 OPNetWorkAdData 以 JSON 形式缓存到 filesDir。
 */
internal class AdNetworkConfigCache(application: Application) {

    private val cacheFile = File(application.filesDir, "ad_network_config_v1.json")

    /**
     * serializeNulls writes null fields as explicit JSON nulls instead of dropping them.
     */
    private val gson: Gson = GsonBuilder()
        .serializeNulls()
        .create()

    /**
     * 将 OPNetWorkAdData 写入磁盘缓存
     */
    fun write(data: OPNetWorkAdData) {
        try {
            val json = gson.toJson(data)
            // writeText replaces the whole file on each call. A failure is only logged, so the
            // caller gets no signal.
            cacheFile.writeText(json, Charsets.UTF_8)
            OpLogUtil.d("AdNetworkConfigCache", "广告配置已写入磁盘，size=${json.length} bytes")
        } catch (e: Exception) {
            OpLogUtil.e("AdNetworkConfigCache", "广告配置写盘失败: ${e.message}", e)
        }
    }

    /**
     * 从磁盘缓存读取 OPNetWorkAdData
     */
    fun read(): OPNetWorkAdData? {
        return try {
            // A missing file and a zero-length file both count as no cache. The early return
            // leaves the try block with null.
            if (!cacheFile.exists() || cacheFile.length() == 0L) {
                OpLogUtil.d("AdNetworkConfigCache", "磁盘缓存不存在")
                return null
            }
            val json = cacheFile.readText(Charsets.UTF_8)
            // Malformed JSON throws and is caught below, so the result is null. A file holding the
            // literal JSON null also yields null from Gson.
            val data = gson.fromJson(json, OPNetWorkAdData::class.java)
            OpLogUtil.d("AdNetworkConfigCache", "广告配置已从磁盘读取")
            data
        } catch (e: Exception) {
            OpLogUtil.e("AdNetworkConfigCache", "广告配置读盘失败: ${e.message}", e)
            null
        }
    }

    /**
     * 清除磁盘缓存
     */
    fun clear() {
        try {
            if (cacheFile.exists()) {
                cacheFile.delete()
            }
        } catch (e: Exception) {
            OpLogUtil.e("AdNetworkConfigCache", "清除磁盘缓存失败: ${e.message}", e)
        }
    }
}
