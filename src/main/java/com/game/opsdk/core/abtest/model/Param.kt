package com.game.opsdk.core.abtest.model

import com.google.gson.annotations.SerializedName

/**
 * 参数实体类
 */
data class Param(
    @SerializedName("defaultValue")
    val defaultValue: String,           // 默认值
    @SerializedName("id")
    val id: String = "",                // 参数ID
    @SerializedName("key")
    val key: String,                    // 参数键名
    @SerializedName("name")
    val name: String = "",              // 参数名称
    @SerializedName("strategy")
    val strategy: List<Strategy>,       // 策略列表
    @SerializedName("valueType")
    val valueType: String = "",         // 值类型
    @SerializedName("version")
    val version: Int = 0,
    @SerializedName("appVersion")
    val appVersion: String? = null      // 应用版本
)
