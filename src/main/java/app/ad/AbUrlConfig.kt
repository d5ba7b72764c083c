/*
 * Holds the AB and DUID endpoint paths, asset file names and cache key names, and builds request
 * URLs by joining strings onto a base URL from SdkApiEnvironment. Debug flags and the DUID are
 * kept as mutable state in this singleton, written through setters and read through getters. Paths
 * carry no leading slash and are appended directly, so the resolved base URL must end with one.
 */
package app.ad

import com.game.opsdk.core.env.SdkApiEnvironment

object AbUrlConfig {
    // 接口域名配置（使用 SdkApiEnvironment 统一管理）
    private val useTestUrl = false

    // AB测试配置路径
    const val abBasePath: String = "ab/v2.0/sdk/config"

    // 设备DUID相关配置
    const val duidPath: String = "device/v1.0/getDuid"
    const val sandboxSuffix: String = "/sandbox" // 沙盒环境后缀

    // 配置文件名
    const val abConfigFileName: String = "op_sdk_ab_config.json"
    const val abLayerConfigFileName: String = "op_sdk_ab_layer_config.json"
    const val abParamConfigFileName: String = "op_sdk_ab_param_config.json"
    const val abExampleConfigFileName: String = "op_sdk_ab_example_config.json"
    const val abVersionConfigFileName: String = "op_sdk_ab_version_config.json"


    // 缓存键
    const val groupIdKey: String = "lantavia_ab_group_id"
    const val lastVersionKey: String = "lantavia_ab_last_version"
    const val httpVersionKey: String = "lantavia_ab_http_version"
    const val httpDataContentKey: String = "lantavia_ab_http_data_content"
    const val assetsCacheVersionKey: String = "lantavia_ab_assets_cache_version"
    const val parameterResultCacheKey: String = "lantavia_ab_parameter_result_cache"
    const val dyeingTagsKey: String = "lantavia_ab_dyeing_tags"
    const val parameterProcessingCompletedKey: String = "lantavia_ab_parameter_processing_completed"
    
    /**
     * 获取测试环境域名
     */
    fun getTestBaseUrl(): String = SdkApiEnvironment.resolveBaseUrl(true)
    
    /**
     * 获取正式环境域名
     */
    fun getProdBaseUrl(): String = SdkApiEnvironment.resolveBaseUrl(false)
    /**
     * These flags are kept only in memory, and no URL built in this object depends on them.
     */
    private var httpDebugFlag = false
    private var abDebugFlag = false
    /**
     * Stays empty until setCachedDuid runs and is not written to storage here.
     */
    private var cachedDuid: String = ""

    /**
     * 设置是否开启调试网络请求
     */
    fun setHttpDebugFlag(useTest: Boolean) {
        httpDebugFlag = useTest
    }



    /**
     * 设置是否使用测试环境的标志
     */
    fun setAbDebugFlag(debugFlag: Boolean) {
        this.abDebugFlag = debugFlag
    }

    /**
     * 获取 Base URL
     */
    fun getBaseUrl(): String = if (useTestUrl) getTestBaseUrl() else getProdBaseUrl()
    fun isHttpDebugFlag(): Boolean = httpDebugFlag
    fun isAbDebugFlag(): Boolean = abDebugFlag
    /**
     * useTestUrl is fixed at false, so getBaseUrl and buildUrl resolve the production host. In
     * buildUrl, isTestEnv only picks the path: true gives base + "ab/v2.0/sdk/config/sandbox" +
     * pathSuffix.
     */
    fun isUseTestUrl(): Boolean = useTestUrl

    /**
     * 获取 Base URL
     * @param isTestEnv 是否使用测试环境的标志
     */
    fun getBaseUrlFor(isTestEnv: Boolean): String = if (isTestEnv) getTestBaseUrl() else getProdBaseUrl()

    /**
     * 根据 AB 调试标志获取 AB 配置路径
     * @param isTestEnv 是否使用测试环境的标志
     */
    fun getAbPath(isTestEnv: Boolean): String =
        if (isTestEnv) "$abBasePath$sandboxSuffix" else abBasePath

    /**
     * 构建完整的 AB 配置 URL
     * @param isTestEnv 是否使用测试环境的标志
     * @param pathSuffix 路径后缀
     */
    fun buildUrl(isTestEnv: Boolean, pathSuffix: String = ""): String =
        getBaseUrl() + getAbPath(isTestEnv) + pathSuffix

    /**
     * 根据调试标志构建DUID获取URL
     * @param isTestEnv 是否使用测试环境的标志
     * @param androidId 设备Android ID
     * @param oaId OAID
     */
    fun buildDuidUrl(isTestEnv: Boolean, androidId: String, oaId: String): String {
        // Here isTestEnv does choose the host. For example, ids "a1" and "o2" give base +
        // "device/v1.0/getDuid?androidId=a1&oaid=o2", with both values appended as given.
        val baseUrl = getBaseUrlFor(isTestEnv)
        return baseUrl + duidPath + "?androidId=$androidId&oaid=$oaId"
    }

    /**
     * 获取缓存的DUID
     */
    fun getCachedDuid(): String = cachedDuid

    /**
     * 设置缓存的DUID
     */
    fun setCachedDuid(duid: String) {
        // Overwrites any earlier value, including with an empty string.
        cachedDuid = duid
    }
}
