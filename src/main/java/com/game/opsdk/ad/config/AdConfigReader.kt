/*
 * Builds the ad configuration from the shared BaseConfigManager app data, not from files. When the
 * app data is already loaded, it is mapped into a collection with a single "max" entry. Otherwise
 * a background load is started and null is returned. The lookup helpers then pick one entry from
 * whatever collection the caller passes in.
 */
package com.game.opsdk.ad.config

import android.content.Context
import com.game.opsdk.core.config.BaseConfigManager
import com.game.opsdk.model.App
import com.game.opsdk.utils.log.OpLogUtil
import java.io.IOException

/**
 * 广告SDK配置读取器
 * 负责从 base 读取配置（使用 BaseConfigManager）
 */
class AdConfigReader {

    companion object {
        private const val TAG = "AdConfigReader"
        
        /**
         * 创建配置读取器
         */
        fun create(): AdConfigReader {
            return AdConfigReader()
        }
    }
    
    /**
     * 从 base 读取配置
     * - 如果 BaseConfigManager 已初始化：直接转换并返回
     * - 如果未初始化：触发后台异步初始化并立即返回 null（不阻塞启动）
     */
    fun readFromAssets(context: Context): AdConfigCollection? {
        return try {
            val manager = BaseConfigManager
            // A non-null App means the base config is loaded, and that is the only case that
            // yields a collection on this call.
            val baseApp = manager.getApp()

            when {
                baseApp != null -> {
                    // 配置已初始化，直接从 App 构建广告配置
                    OpLogUtil.d(TAG, "从 base 配置中读取广告配置成功（已初始化，快速路径）")
                    convertToAdConfigCollection(baseApp)
                }
                else -> {
                    OpLogUtil.w(TAG, "配置未初始化，将在后台异步初始化，不阻塞启动")
                    
                    // The callback only logs and keeps nothing, so a caller gets a collection only
                    // by calling again once getApp returns an App.
                    manager.initializeAsync(context) { result ->
                        if (result != null) {
                            OpLogUtil.d(TAG, "配置在后台初始化完成")
                        }
                    }
                    
                    // 立即返回 null（不阻塞）
                    null
                }
            }
        } catch (e: IOException) {
            OpLogUtil.e(TAG, "从 base 读取配置失败: ", e)
            null
        } catch (e: Exception) {
            OpLogUtil.e(TAG, "解析 base 配置失败", e)
            null
        }
    }

    
    /**
     * 从 base 配置转换为 AdConfigCollection
     */
    private fun convertToAdConfigCollection(baseApp: App): AdConfigCollection {
        // 默认使用 MAX 作为广告提供商
        val defaultProvider = "max"
        
        // 构建 MAX 配置
        val maxConfig = AdConfig(
            provider = "max",
            appId = baseApp.releaseProductId, // 使用发布产品ID
            enableDebug = baseApp.enableDebug,
            httpDebug = baseApp.httpDebug
        )
        
        // There is exactly one entry, so both getDefaultConfig and a lookup of "max" find it;
        // isDebug is copied from httpDebug and enableLogging from enableDebug.
        return AdConfigCollection(
            adProviders = listOf(maxConfig),
            appId = baseApp.releaseProductId,
            defaultProvider = defaultProvider,
            isDebug = baseApp.httpDebug,
            enableLogging = baseApp.enableDebug
        )
    }
    
    /**
     * 根据提供商名称获取配置
     */
    fun getConfigByProvider(
        collection: AdConfigCollection?,
        provider: String
    ): AdConfig? {
        // The match is exact and case-sensitive, and find returns the first hit, so a later entry
        // with a duplicate name is never returned; a null collection or list gives null.
        return collection?.adProviders?.find { 
            it.provider != null && it.provider == provider 
        }
    }
    
    /**
     * 获取默认提供商的配置
     */
    fun getDefaultConfig(collection: AdConfigCollection?): AdConfig? {
        // Example: with defaultProvider null this looks up "max"; with "admob" and only a max
        // entry the result is null.
        val defaultProvider = collection?.defaultProvider ?: "max" // 未指定时使用 max
        return getConfigByProvider(collection, defaultProvider)
    }
}
