package com.game.opsdk.core.abtest.model

import com.google.gson.annotations.SerializedName

/**
 * 标签实体类
 */
data class Tag(
    @SerializedName("groupType")
    val groupType: Int,                 // 分组类型（0=对照组）
    @SerializedName("name")
    val name: String,                   // 标签名称
    @SerializedName("tag")
    val tag: String,                    // 标签键
    @SerializedName("value")
    val value: String                   // 标签值
) {
    /**
     * 判断是否为对照组
     * @return true表示为对照组，false表示非对照组
     */
    fun isComparison(): Boolean = groupType == 0
}
