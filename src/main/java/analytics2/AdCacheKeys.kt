package analytics2

import ad.analytics.events.AdSessionHolder
import java.util.UUID

/**
 * Show counts are keyed per unit and date, so each date starts its own count; eCPM has one key per
 * unit.
 */
object AdCacheKeys {

    /**
     * 为广告单元ID生成每日展示次数存储键
     *
     * @param adUnitId 广告单元ID
     * @param date 日期字符串
     * @return 存储键
     */
    @JvmStatic
    fun getShowCountKey(adUnitId: String, date: String): String =
        "ad_show_count_${adUnitId}_${date}"

    /**
     * 为广告单元ID生成eCPM（收益）存储键
     *
     * @param adUnitId 广告单元ID
     * @return 存储键
     */
    @JvmStatic
    fun getEcpmKey(adUnitId: String): String =
        "ad_ecpm_${adUnitId}"

    /** 调试用渠道名（OpAdSdk.setChannelName 写入） */
    @JvmStatic
    var channelName: String? = null

    /** 调试用：重新生成广告会话ID */
    @JvmStatic
    fun refreshSessionId() {
        AdSessionHolder.adSessionId = UUID.randomUUID().toString()
    }

    /** 清除调试设置（SDK 销毁时） */
    @JvmStatic
    fun invalidateDebugCache() {
        channelName = null
    }
}
