package com.game.opsdk.core.abtest.model

// ==================== ABTest 实验数据模型 ====================
/**
 * RAM范围实体类
 */
data class RamRange(
    val label: String,  // 范围标签
    val min: Int?,      // 最小值
    val max: Int?       // 最大值
)
