package com.game.opsdk.ad.loader.coordinator

import com.game.opsdk.ad.core.AdError

/**
 * 广告加载阶段结果
 *
 * 用于记录单个 zoneId 的加载结果，包含成功状态、错误信息和来源 zoneId。
 * 这是不可变的数据类。
 */
data class StageResult(
    val zoneId: String,           // 结果来源的 zoneId
    val success: Boolean,         // 是否加载成功
    val error: AdError?           // 错误信息（如果失败）
)
