/*
 * Keeps a per-ad-unit count of shows for the current local day in OpSPUtils preferences, under
 * keys built by AdCacheKeys.getShowCountKey from the unit id and a yyyy-MM-dd date. Reading or
 * incrementing a count first deletes that unit's keys for other dates, so each unit is left with
 * at most its key for today. canShowAd compares today's count with a daily cap, and clearShowCount
 * removes only today's key.
 */
package com.game.opsdk.ad.manager

import analytics2.AdCacheKeys
import com.game.opsdk.utils.OpSPUtils
import com.game.opsdk.utils.log.OpLogUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AdShowCountManager {
    
    /**
     * 清理非当日的展示计数记录
     * 每次调用 getTodayShowCount 或 incrementShowCount 时都会执行
     *
     * @param adUnitId 广告位ID
     * @param today 当前日期（yyyy-MM-dd）
     */
    private fun clearStaleShowCounts(adUnitId: String, today: String) {
        // A failure here is logged and swallowed, so the caller still reads or writes today's
        // count.
        try {
            val spUtils = OpSPUtils.getInstance()
            val allKeys = spUtils.sharedPreferences?.all
            val keyPrefix = "ad_show_count_${adUnitId}_"
            val keysToDelete = mutableListOf<String>()
            // When the preferences or their map are null, nothing is scanned and nothing is
            // deleted.
            allKeys?.keys?.forEach { key ->
                if (key.startsWith(keyPrefix)) {
                    // key 格式：ad_show_count_${adUnitId}_${日期}
                    // 提取日期部分
                    val datePart = key.substring(keyPrefix.length)
                    // 如果不是今日日期，标记为待删除
                    if (datePart != today && !datePart.contains('_')) {
                        // Any date suffix other than today's is deleted, including a later date left
                        // behind if the device clock moved back; suffixes with '_' belong to other ad units.
                        keysToDelete.add(key)
                    }
                }
            }
            if (keysToDelete.isNotEmpty()) {
                keysToDelete.forEach { spUtils.remove(it) }
                OpLogUtil.d(
                    "OPAdLog",
                    "已清理旧日期展示次数记录: adUnitId=$adUnitId, 删除数量=${keysToDelete.size}"
                )
            }
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "清理旧日期展示次数记录失败: adUnitId=$adUnitId", e)
        }
    }
    
    /**
     * 获取该adUnitId当天展示次数
     * 同时清理非当日的旧记录
     */
    fun getTodayShowCount(adUnitId: String): Int {
        // The date comes from the device clock and default time zone, so the count restarts at
        // local midnight; a fresh formatter per call means no SimpleDateFormat instance is shared
        // between threads.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        
        // 清理非当日的旧记录
        clearStaleShowCounts(adUnitId, today)
        
        val key = AdCacheKeys.getShowCountKey(adUnitId, today)
        return OpSPUtils.getInstance().getInt(key, 0)
    }
    
    /**
     * 增加展示次数
     * 同时清理非当日的旧记录
     */
    fun incrementShowCount(adUnitId: String): Int {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        
        // 清理非当日的旧记录
        clearStaleShowCounts(adUnitId, today)
        
        val key = AdCacheKeys.getShowCountKey(adUnitId, today)
        val spUtils = OpSPUtils.getInstance()
        // A missing key reads as 0, so the first show of the day stores 1.
        val newCount = spUtils.getInt(key, 0) + 1
        spUtils.putInt(key, newCount)
        OpLogUtil.d("OPAdLog", "增加展示次数: adUnitId=$adUnitId, 日期=$today, 新次数=$newCount")
        return newCount
    }

    /**
     * 检查是否可以展示（未达到每日最大展示次数）
     *
     * @param adUnitId 广告位ID
     * @param maxShowCount 每日最大展示次数（0表示不限制）
     * @return 如果可以展示返回true，否则返回false
     */
    fun canShowAd(adUnitId: String, maxShowCount: Int): Boolean {
        // A cap of zero or below skips the lookup, so stale keys are not cleaned on this path.
        if (maxShowCount <= 0) {
            // 不限制展示次数
            return true
        }
        val currentCount = getTodayShowCount(adUnitId)
        // Example: with a cap of 3, a count of 2 allows a show, while 3 (or more) refuses it.
        val canShow = currentCount < maxShowCount
        OpLogUtil.d("OPAdLog", "检查展示次数: adUnitId=$adUnitId, 今日已展示=$currentCount, 最大次数=$maxShowCount, 可展示=$canShow")
        return canShow
    }

    /**
     * 清除指定 adUnitId 当天的展示次数记录
     *
     * @param adUnitId 广告位ID
     */
    fun clearShowCount(adUnitId: String) {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        // Unlike the read and increment paths, this removes today's key without clearing keys from
        // other dates.
        val key = AdCacheKeys.getShowCountKey(adUnitId, today)
        OpSPUtils.getInstance().remove(key)
        OpLogUtil.d("OPAdLog", "已清除展示次数: adUnitId=$adUnitId, 日期=$today")
    }

    /**
     * 清除所有展示次数记录（暂未实现，仅输出日志）
     */
    fun clearAllShowCounts() {
        OpLogUtil.d("OPAdLog", "清除所有展示次数功能暂未实现（需要遍历所有 key）")
    }
}
