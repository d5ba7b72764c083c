package com.game.opsdk.ad.core

/**
 * 广告类型
 * typeName 即变现配置中计划的 adFormat（小写），value 为上报事件的 ad_type，code 为 AppHarbr 上报的 ad_type。
 */
enum class AdType(val typeName: String, val displayName: String, val value: String) {
    REWARDED("reward", "激励视频", "rewarded"),
    INTERSTITIAL("interstitial", "插屏", "interstitial"),
    BANNER("banner", "横幅", "banner");

    val key: String get() = typeName
    val code: String get() = value

    companion object
}
