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
    val keyText: String = "",
    
    /**
     * 参数值
     */
    @SerializedName("value")
    val valueText: Any? = null,
    
    /**
     * 标签
     */
    @SerializedName("tag")
    val tagText: String? = null,
    
    /**
     * 版本号
     */
    @SerializedName("version")
    val versionText: Int = 0,
    
    /**
     * 参数版本
     */
    @SerializedName("paramVersion")
    val paramVersionText: Int = 0,
    
    /**
     * 实验ID
     */
    @SerializedName("expId")
    val expIdText: String = "",
    
    /**
     * 是否已退出分组
     */
    @SerializedName("groupExited")
    val groupExited: Boolean = false
)
