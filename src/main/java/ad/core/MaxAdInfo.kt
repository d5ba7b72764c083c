package ad.core

/**
 * AppLovin MAX 广告回调中提供的详细广告信息。
 *
 */
data class MaxAdInfo(
    // 次级广告网络名称
    val secondaryNetwork: String?,

    // 次级广告单元ID
    val secondaryAdUnitId: String?,

    // 广告瀑布流名称
    val waterfallName: String?,

    // 创意ID
    val creativeId: String?,

    // 货币代码（如 "USD"）
    val currency: String?,

    // 广告收益
    val adValue: Double?,

    // 收益精度级别
    val precision: Int?


)
