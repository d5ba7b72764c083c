/*
 * Request parameters Gson writes with productId, which may be null, and with version under the key
 * clientConfigVersion.
 */
package app.abtest

import com.google.gson.annotations.SerializedName

/**
 * A/B测试请求参数
 */
data class AbTestRequest(
    /** 产品ID */
    @SerializedName("productId")
    val productId: String? = null,
    
    /** 客户端配置版本 */
    @SerializedName("clientConfigVersion")
    val version: Int = 0
) {
    override fun toString(): String {
        return "AbTestRequest(productId=$productId, version=$version)"
    }
}
