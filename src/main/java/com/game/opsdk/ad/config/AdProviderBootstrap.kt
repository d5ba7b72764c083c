/*
 * Runs the ad setup at startup. It reads the ad configuration, copies the app id, the logging flag
 * and the "max" entry into the global AdAppInfo, and registers provider builders with
 * AdProviderFactory. readConfigFromAssets should run first so that initProviders gets a non-null
 * collection. No provider instance is created here: the registered builder takes a config, ignores
 * it and returns a new MaxAdProvider.
 */
package com.game.opsdk.ad.config

import analytics2.AdAppInfo
import android.app.Application
import com.game.opsdk.ad.core.AdProvider
import com.game.opsdk.ad.provider.AdProviderFactory
import com.game.opsdk.ad.provider.max.MaxAdProvider
import com.game.opsdk.utils.log.OpLogUtil
import java.util.Locale

/**
 * 广告SDK启动引导器
 */
object AdProviderBootstrap {

    /**
     * 从assets读取配置
     */
    @JvmStatic
    fun readConfigFromAssets(application: Application): AdConfigCollection? {
        return try {
            val configReader = AdConfigReader.create()
            // This is null whenever the base config has not loaded yet, so a first call at startup
            // can take the failure branch even though nothing went wrong.
            val config = configReader.readFromAssets(application)
            
            if (config != null) {
                OpLogUtil.d("OPAdLog", "从 assets 读取配置成功")
                
                // 设置应用信息
                AdAppInfo.appId = config.appId
                // These two fields are set before the "max" lookup, so they stay set even when the
                // method goes on to return null for a missing max entry.
                AdAppInfo.enableLogging = config.enableLogging
                
                // 设置MAX配置（唯一广告提供商）
                val maxConfig = configReader.getConfigByProvider(config, "max")
                if (maxConfig != null) {
                    AdAppInfo.config = maxConfig
                    OpLogUtil.d("OPAdLog", "Config read successfully from assets")
                } else {
                    OpLogUtil.e("OPAdLog", "未找到提供商配置: max")
                    // A collection without a "max" entry counts as a failure, and callers get null
                    // just as if nothing had been read.
                    return null
                }
                
                return config
            } else {
                OpLogUtil.e("OPAdLog", "从 assets 读取配置失败")
                null
            }
            
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLog", "从 assets 读取配置失败: $e")
            null
        }
    }
    
    /**
     * 初始化所有提供商
     * 注意：广告SDK的初始化在广告请求时延迟执行
     */
    @JvmStatic
    fun initProviders(config: AdConfigCollection?) {
        // A null collection, for example one returned by readConfigFromAssets before the base
        // config loaded, leaves the factory with no registrations.
        if (config == null) {
            OpLogUtil.w("OPAdLog", "配置集合为空，跳过提供商初始化")
            return
        }
        
        // 1) 注册广告提供商构建器
        registerProviders(config.adProviders)
        
        // 2) 注意：不在应用启动时预初始化，而是在广告请求时延迟初始化
        OpLogUtil.d("OPAdLog", "广告提供商工厂已注册，将在广告请求时延迟初始化")
        
        // 3) 选出默认提供商的配置
        val defaultNameLowerCase = config.defaultProvider?.lowercase(Locale.ROOT)
        val selectedConfig = if (defaultNameLowerCase != null) {
            config.adProviders?.find { it.provider?.lowercase(Locale.ROOT) == defaultNameLowerCase }
        } else {
            config.adProviders?.firstOrNull()
        }
    }
    
    /**
     * 根据提供商配置创建广告提供商
     */
    @JvmStatic
    fun createMaxProvider(config: AdConfig): AdProvider {
        // 直接返回 Max 提供者实例
        return MaxAdProvider()
    }
    
    /**
     * 注册广告提供商构建器
     */
    @JvmStatic
    fun registerProviders(adProviders: List<AdConfig>?) {
        // Names are lowercased first, so "MAX" and "max" are treated the same, and entries with a
        // null provider are skipped.
        adProviders?.forEach { providerConfig ->
            val providerName = providerConfig.provider?.lowercase(Locale.ROOT) ?: return@forEach
            
            // The check against the already-registered names means a repeated name, or a second
            // call, does not register "max" twice; "admob" and unknown names are never registered,
            // so they log again on every call.
            if (!AdProviderFactory.getRegisteredProviderNames().contains(providerName)) {
                when (providerName) {
                    "max" -> {
                        // 注册 AppLovin MAX 构建器
                        AdProviderFactory.registerProvider("max", ::createMaxProvider)
                        OpLogUtil.d("OPAdLog", "已注册 MAX 提供商构建器")
                    }
                    "admob" -> {
                        // AdMob 暂未实现，保留扩展位
                         OpLogUtil.w("OPAdLog", "AdMob 提供商构建器尚未实现")
                    }
                    else -> {
                        OpLogUtil.w("OPAdLog", "未知提供商: $providerName，构建器未注册")
                    }
                }
            }
        }
    }
}
