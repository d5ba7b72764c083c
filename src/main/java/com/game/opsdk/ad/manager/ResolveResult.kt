package com.game.opsdk.ad.manager

import com.game.opsdk.ad.model.OPAdData

/**
 * 计划数据解析结果
 */
data class ResolveResult(
    val plans: LinkedHashMap<String, OPAdData>,
    val hadNeedDelay: Boolean
)
