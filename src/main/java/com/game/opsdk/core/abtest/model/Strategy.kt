package com.game.opsdk.core.abtest.model

import com.google.gson.annotations.SerializedName

/**
 * 策略实体类
 */
data class Strategy(
    @SerializedName("boundary")
    val boundary: Boundary?,            // 边界条件
    @SerializedName("paramValue")
    val paramValue: String              // 参数值
)
