/*
 * Builds the ad-related AB settings from the app config held by BaseConfigManager, and reads
 * config JSON files from assets through the same manager. loadAbConfig takes the in-memory App
 * when present and maps it via buildAbInfo; otherwise it starts initialization and returns null,
 * so callers have to call again later. parseAbConfig and readConfigFile read asset files directly.
 * Every public method logs any exception and returns null instead of throwing.
 */
package app.ad

import android.content.Context
import app.abtest.AbData
import com.game.opsdk.core.config.BaseConfigManager
import com.game.opsdk.model.App
import com.game.opsdk.model.BaseConfigCollection
import com.game.opsdk.utils.GsonUtil
import com.game.opsdk.utils.log.OpLogUtil
import java.io.IOException

/**
 * 配置文件读取工具类
 * 用于从 BaseConfigManager 读取广告配置
 */
class AbConfigReader {
    
    companion object {
        private const val logTag = "AbConfigReader"

        fun create(): AbConfigReader {
            return AbConfigReader()
        }

        /**
         * Initialization callback: it only logs when a non-null collection arrives and hands
         * nothing back to the reader.
         */
        private fun onConfigInitialized(configs: BaseConfigCollection?) {
            if (configs != null) {
                OpLogUtil.d(logTag, "配置在后台初始化完成")
            }
        }
    }

    /**
     * 加载广告配置
     */
    fun loadAbConfig(appContext: Context): AbAppInfo? {
        try {
            // 尝试从 BaseConfigManager 获取已初始化的配置（快速路径）
            val baseConfig = BaseConfigManager.getApp()
            // When getApp is null, this method ends in null even if initialize succeeds, because
            // nothing here waits for the callback.
            if (baseConfig != null) {
                OpLogUtil.d(logTag, "从 base 配置中读取广告配置成功（已初始化，快速路径）")
                return buildAbInfo(baseConfig)
            }
            
            // 如果配置还未初始化，触发初始化（异步）
            BaseConfigManager.initialize(appContext, ::onConfigInitialized)
            
        } catch (e: IOException) {
            OpLogUtil.e(logTag, "从 base 读取配置失败: ", e)
        } catch (e: Exception) {
            OpLogUtil.e(logTag, "解析 base 配置失败", e)
        }
        return null
    }

    /**
     * 解析AB配置文件（使用 BaseConfigManager）
     */
    fun parseAbConfig(appContext: Context): AbData? {
        try {
            val json = BaseConfigManager.readConfigFromAssets(appContext, AbUrlConfig.abConfigFileName)
            // Null or empty text is logged and yields null; malformed JSON throws from Gson, is
            // caught below and also yields null.
            if (!json.isNullOrEmpty()) {
                return GsonUtil.getGson().fromJson(json, AbData::class.java)
            } else {
                OpLogUtil.e(logTag, "base 配置为空")
            }
        } catch (e: IOException) {
            OpLogUtil.e(logTag, "从 base 读取配置失败: ", e)
        } catch (e: Exception) {
            OpLogUtil.e(logTag, "解析 base 配置失败", e)
        }
        return null
    }
    
    /**
     * 读取配置文件内容（使用 BaseConfigManager）
     */
    fun readConfigFile(appContext: Context, fileName: String): String? {
        try {
            // Unlike parseAbConfig, an empty string is returned as is.
            return BaseConfigManager.readConfigFromAssets(appContext, fileName)
        } catch (e: IOException) {
            OpLogUtil.e(logTag, "从 base 读取配置失败: ", e)
        } catch (e: Exception) {
            OpLogUtil.e(logTag, "解析 base 配置失败", e)
        }
        return null
    }

    /**
     * 构建 AB 配置信息（从 App 模型中提取 AB 相关配置）
     */
    private fun buildAbInfo(baseConfig: App): AbAppInfo {
        return AbAppInfo(
            releaseProductId = baseConfig.releaseProductId,
            debugProductId = baseConfig.debugProductId,
            httpDebug = baseConfig.httpDebug,
            enableDebug = baseConfig.enableDebug,
            channel = baseConfig.channel
        )
    }
}
