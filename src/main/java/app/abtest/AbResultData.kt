package app.abtest

import com.google.gson.annotations.SerializedName

/**
 * A/B测试结果数据
 */
data class AbResultData(
    /**
     * 参数键
     */
    @SerializedName("key")
    val key: String = "",
    
    /**
     * 参数值
     */
    @SerializedName("value")
    val value: Any? = null,
    
    /**
     * 标签
     */
    @SerializedName("tag")
    val tag: String? = null,
    
    /**
     * 版本号
     */
    @SerializedName("version")
    val version: Int = 0,
    
    /**
     * 参数版本
     */
    @SerializedName("paramVersion")
    val paramVersion: Int = 0,
    
    /**
     * 实验ID
     */
    @SerializedName("expId")
    val expId: String = "",
    
    /**
     * 是否已退出分组
     */
    @SerializedName("groupExited")
    val groupExited: Boolean = false
)
