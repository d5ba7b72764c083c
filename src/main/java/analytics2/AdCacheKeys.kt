package analytics2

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
}
