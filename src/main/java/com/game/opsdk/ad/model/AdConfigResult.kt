package com.game.opsdk.ad.model

/**
 * 广告配置解析结果
 * @param adData 广告配置
 * @param code 结果码，默认 -1
 * @param msg  结果描述
 */
data class AdConfigResult(
    val adData: OPAdData?,
    val msg: String = "",
    val code: Int = -1
)
