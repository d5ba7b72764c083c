package app.abtest

import com.google.gson.annotations.SerializedName

/**
 * A/B测试配置结果
 */
data class AbConfigResult(
    @SerializedName("abData")
    val abData: AbData?,
    
    @SerializedName("etag")
    val etag: String = "",
    
    @SerializedName("msg")
    val errorMessage: String = "",
    
    @SerializedName("code")
    val code: Int = -1
)
