package com.game.opsdk.ad.manager

/**
 * 实验参数处理结果
 */
data class ProcessResult(
    val results: LinkedHashMap<String, String>,
    val hadNeedDelay: Boolean
)
