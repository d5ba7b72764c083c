/*
 * Keeps a name-keyed registry of provider builders and a cache of initialized provider instances.
 * registerProvider must run for a name before createProvider can build it; createProvider caches
 * one instance per lowercased name, and getProvider only reads that cache. destroyAll empties the
 * cache but keeps the builders, so providers can be created again.
 */
package com.game.opsdk.ad.provider

import android.app.Application
import com.game.opsdk.ad.config.AdConfig
import com.game.opsdk.ad.core.AdProvider
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 广告提供商工厂
 */
object AdProviderFactory {
    
    /**
     * Only providers whose initialize returned true are stored here, under lowercased names in
     * insertion order, which decides prefix matches in getProvider.
     */
    private val providers = mutableMapOf<String, AdProvider>()
    private val providerBuilders = mutableMapOf<String, (AdConfig) -> AdProvider>()

    /**
     * 创建广告提供商实例
     * 如果已存在实例，直接返回；否则创建并初始化后加入 providers 列表
     */
    fun createProvider(application: Application, config: AdConfig): AdProvider? {
        // A null provider falls back to max, and "MAX" and "Max" both resolve to the key max.
        val providerName = (config.provider ?: "max").lowercase()

        // 检查提供商是否已存在
        val existingProvider = providers[providerName]
        // A cached instance is returned as is, without calling initialize again or reading the new
        // config.
        if (existingProvider != null) {
            OpLogUtil.d(msg = "提供商实例已存在，复用: $providerName initialized=${existingProvider.isInitialized()}")
            return existingProvider
        }

        // 提供商不存在，创建新实例并初始化
        val builder = providerBuilders[providerName]
        if (builder == null) {
            OpLogUtil.e(msg = "$providerName")
            return null
        }

        return try {
            val provider = builder(config)
            val success = provider.initialize(application, config)
            // A failed initialize or a thrown exception caches nothing, so the next call for this
            // name builds a fresh instance.
            if (success) {
                // 初始化成功后加入 providers 列表
                providers[providerName] = provider
                OpLogUtil.d(msg = "$providerName")
                provider
            } else {
                OpLogUtil.e(msg = "$providerName")
                null
            }
        } catch (e: Exception) {
            OpLogUtil.e(msg = "$providerName", tr = e)
            null
        }
    }
    
    /**
     * 获取已存在的提供商实例
     * @param providerName 提供商名称（大小写不敏感）
     * @param sdkKey 可选的 SDK Key
     *               - 如果提供 sdkKey，将精确匹配小写的 providerName
     *               - 如果不提供 sdkKey，将返回第一个匹配 providerName 前缀的实例
     * @return 提供商实例，如果不存在则返回 null
     */
    fun getProvider(providerName: String, sdkKey: String? = null): AdProvider? {
        // Only whether sdkKey is null matters here, since its value never enters the key. Without
        // it, the prefix "ma" returns the cached max instance.
        val key = if (sdkKey != null) {
            // 精确匹配：使用小写的提供商名称
            "${providerName.lowercase()}"
        } else {
            // 前缀匹配：查找第一个匹配 providerName 的实例
            val prefix = providerName.lowercase()
            providers.keys.firstOrNull { it.startsWith(prefix) }
        }
        return key?.let { providers[it] }
    }

    /**
     * 获取所有已注册的提供商名称
     */
    fun getRegisteredProviderNames(): List<String> {
        return providerBuilders.keys.toList()
    }
    
    /**
     * 销毁所有提供商
     */
    fun destroyAll() {
        providers.values.forEach { it.destroy() }
        providers.clear()
        OpLogUtil.d(msg = "所有提供商已销毁")
    }
    
    /**
     * 注册广告提供商
     * @param providerName 提供商名称（大小写不敏感）
     * @param builder 创建提供商实例的构建器函数
     */
    fun registerProvider(providerName: String, builder: (AdConfig) -> AdProvider) {
        val key = providerName.lowercase()
        // Registering the same lowercased name again replaces the builder but leaves any cached
        // instance in place.
        providerBuilders[key] = builder
        OpLogUtil.d(msg = "已注册广告提供商: $providerName")
    }
}
