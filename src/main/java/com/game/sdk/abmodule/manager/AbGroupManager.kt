/*
 * Picks an AB config source by comparing version numbers kept in shared preferences, loads that
 * config through the config manager, and passes it to a parameter processor that computes
 * parameter results. The choice is between config built from packaged assets and network data
 * cached earlier. initialize and regroupFromNetwork share one lock and both write the version keys
 * that buildVersionContext reads on the next start. When the version is unchanged and the last
 * pass finished, initialize only calls notifyUnity and skips reloading. Either entry point creates
 * the processor lazily, and the unguarded accessors need one of them to have run first.
 */
package com.game.sdk.abmodule.manager

import android.app.Application
import app.abtest.AbData
import app.abtest.AbResultData
import app.ad.AbConfigReader
import com.game.opsdk.utils.OpSPUtils
import com.game.opsdk.utils.log.OpLogUtil
import com.game.sdk.abmodule.OpAbSdk
import com.game.sdk.abmodule.processor.AbParameterProcessor

/**
 * AB 管理器（门面类）
 *
 * 职责: 封装业务逻辑，提供简洁的 API
 */
object AbGroupManager {

    /**
     * 本地配置版本上下文
     *
     * - assetsDataVersion：包内 assets 的版本
     * - version：最终使用的版本（取 assets、本地缓存 与 HTTP 版本中较大的）
     * - lastVersion：上次使用的版本
     */
    data class LocalVersionContext(
        val assetsDataVersion: Int, // assets(打包资源)的Version
        val version: Int, //使用的是用网络的还是用配置的
        val lastVersion: Int,
        val userHttpData: Boolean, //是否是用的网络数据
        val versionChanged: Boolean //与上次使用的 Version 相比是否有变化

    )

    private const val LOG_TAG = "AbGroupManager"
    private lateinit var application: Application
    /**
     * When this is null, buildVersionContext reads the packaged version as -1 and loadAbData gets
     * no config, so it falls back to the parameter cache.
     */
    private var configManager: AbConfigManager? = null
    private lateinit var configReader: AbConfigReader
    private lateinit var processor: AbParameterProcessor

    // 缓存本次初始化的本地版本上下文，用于强制重算时复用
    @Volatile
    private var cachedVersionContext: LocalVersionContext? = null

    // 同步锁：防止并发初始化
    private val lock = Any()

    /**
     * 判断当前分组是否已处理完成
     */
    fun isProcessed(): Boolean {
        if (!OpAbSdk.isInitialized) {
            OpLogUtil.d(LOG_TAG, "AbConfigManager 未初始化")
            return false
        }

        return processor.isProcessingCompleted()
    }

    /**
     * 获取已处理的参数key列表
     */
    fun getProcessedKeys(): Set<String> {
        // Reads the lateinit processor directly, so calling this before initialize or
        // regroupFromNetwork throws.
        return processor.getDyeingTags()
    }

    /**
     * 获取内部的 AbParameterProcessor 实例
     */
    fun getProcessor(): AbParameterProcessor? {
        // Returns null instead of throwing when neither entry point has created the processor yet.
        return if (::processor.isInitialized) processor else null
    }

    /**
     * 初始化 AB 分组管理器
     *
     * @param application Application 上下文
     * @param configManager 配置管理器
     * @param configReader 配置读取器
     * @param forceReprocess 是否强制重新处理参数
     * @param callback OPAbData 组装完成后的回调
     */
    fun initialize(
        application: Application,
        configManager: AbConfigManager?,
        configReader: AbConfigReader,
        forceReprocess: Boolean = false,
        callback: (AbData) -> Unit
    ) {
        // Holds the same lock as regroupFromNetwork, so a network regroup cannot interleave with
        // the version check and load.
        synchronized(lock) {
            doInitialize(application, configManager, configReader, forceReprocess, callback)
        }
    }

    /**
     * 在 synchronized 锁内执行初始化逻辑
     */
    private fun doInitialize(
        application: Application,
        configManager: AbConfigManager?,
        configReader: AbConfigReader,
        forceReprocess: Boolean,
        callback: (AbData) -> Unit
    ) {
        try {
            this.application = application
            this.configManager = configManager
            this.configReader = configReader

            OpLogUtil.d(LOG_TAG, "开始初始化 AbGroupManager, forceReprocess=$forceReprocess")

            // 计算本地版本上下文（API级别初始化时调用时，比较本地和网络）
            val context = if (forceReprocess) {
                // 强制重算：复用已缓存的版本上下文
                cachedVersionContext ?: buildVersionContext(configManager, configReader)
            } else {
                buildVersionContext(configManager, configReader)
            }
            // The context is cached because a successful load writes last_version equal to the
            // chosen version. A context rebuilt later by a forced call would then always report no
            // change.
            cachedVersionContext = context

            // Created only once. regroupFromNetwork applies the same check, so either call may
            // come first.
            if (!::processor.isInitialized) {
                processor = AbParameterProcessor(application)
            }

            // Example: last version 5, computed version 5, not forced. If the processor reports
            // completion, only notifyUnity runs and the method returns; otherwise it falls through
            // to a full load.
            if (!forceReprocess && !context.versionChanged) {
                // Version 未变化且非强制重算，检查是否已处理过
                val isCompleted = processor.isProcessingCompleted()
                OpLogUtil.d(LOG_TAG, "Version 不变，上次处理完成状态: $isCompleted")

                if (isCompleted) {
                    // 已处理过：先恢复本地结果
                    OpLogUtil.d(LOG_TAG, "Version 不变且上次已处理完成，先恢复本地结果，等网络回调后再决定是否重算")
                    processor.notifyUnity()
                    return
                }
            } else if (forceReprocess && !context.versionChanged) {
                OpLogUtil.d(LOG_TAG, "强制重算：Version 不变也重新处理本地配置")
            }

            // Reached when the version changed, when the call is forced, or when the version is
            // unchanged but the previous pass did not complete.
            loadAbData(configManager, configReader, context, forceReprocess, callback)

        } catch (e: Exception) {
            // Any failure is logged and swallowed, and the callback is not invoked.
            OpLogUtil.e(LOG_TAG, "AbGroupManager 初始化失败", e)
        }
    }

    /**
     * Runs in a fixed order: mark unprocessed, fetch config, invoke the callback, persist
     * versions, then set data and process. The callback therefore receives the data before any
     * parameters are computed from it.
     */
    private fun loadAbData(
        configManager: AbConfigManager?,
        configReader: AbConfigReader,
        context: LocalVersionContext,
        forceReprocess: Boolean,
        callback: (AbData) -> Unit
    ) {

        // 标记尚未处理，允许重新处理
        processor.markUnprocessed(forceReprocess)

        // 获取配置数据
        val abData = if (context.userHttpData) {
            configManager?.loadCachedConfig()

        } else {
            // Builds with the packaged assets version, not the larger chosen version stored in the
            // context.
            configManager?.buildConfig(configReader,context.assetsDataVersion)
        }

        // A null result writes no versions and skips the callback, so the next initialize repeats
        // the same comparison.
        if (abData == null) {
            OpLogUtil.d(LOG_TAG, "获取配置数据失败, 使用缓存数据")
            // 加载参数缓存
            processor.loadParameterCache()
            return
        }


        OpLogUtil.d(
            LOG_TAG,
            "组装 OPAbData 成功: version=${abData.version}, " +
                "layer数量=${abData.layer.size}, " +
                "param数量=${abData.params.size}, " +
                "experiment数量=${abData.experiment.size}"
        )

        OpLogUtil.d(LOG_TAG, "开始处理参数配置")


        // 回调通知：OPAbData 组装完成
        callback(abData)

        // These keys are the ones buildVersionContext reads back on the next initialize.
        val sp = OpSPUtils.getInstance()

        // 保存版本号
        sp.putInt("lantavia_ab_last_version", abData.version)

        // 更新 version
        if (context.userHttpData) {
            OpLogUtil.d(LOG_TAG, "使用 http 获取配置数据")
            sp.putInt("lantavia_ab_http_version", abData.version)
        } else {
            OpLogUtil.d(LOG_TAG, "使用 assets 获取配置数据")
            // Storing this under the assets cache key means the next comparison starts from at
            // least this version on the assets side.
            sp.putInt("lantavia_ab_assets_cache_version", abData.version)
        }
        OpLogUtil.d(LOG_TAG, "AbGroupManager 初始化成功")

        processor.setAbData(abData)
        // 组装完成后，立即解析参数
        processor.processParameters()

    }

    /**
     * 由网络回调触发的重新分组
     *
     * 无论本地 version 是否变化，
     * 都需要重新计算参数分组，确保使用最新的配置。
     */
    fun regroupFromNetwork(application: Application, abData: AbData) {
        // Does not check versionChanged and always reprocesses with the given data.
        synchronized(lock) {
            OpLogUtil.d(LOG_TAG, "网络配置触发重新分组: version=${abData.version}")

            if (!::processor.isInitialized) {
                processor = AbParameterProcessor(application)
            }

            // 标记为未处理，允许重新处理参数
            processor.markUnprocessed(true)

            // 更新 sp 与处理器数据
            val sp = OpSPUtils.getInstance()
            sp.putInt("lantavia_ab_last_version", abData.version)
            // Recording the http version here lets the next startup choose cached network data
            // when it beats the assets side.
            sp.putInt("lantavia_ab_http_version", abData.version)
            processor.setAbData(abData)

            // 用网络数据重新计算参数分组
            processor.processParameters()
        }
    }

    /**
     * Example: assets cache pref 3 and packaged 4 give 4. An http version of 6 is greater, so the
     * http path is used with version 6. A stored last version of 6 then means unchanged.
     */
    private fun buildVersionContext(
        configManager: AbConfigManager?,
        configReader: AbConfigReader
    ): LocalVersionContext {
        val sp = OpSPUtils.getInstance()

        val localVersion = sp.getInt(
            "lantavia_ab_assets_cache_version",
            -1
        )
        OpLogUtil.d(LOG_TAG, "本地缓存的assets的Version:$localVersion")

        // A null manager makes the packaged version -1.
        val version = if (configManager != null) {
            configManager.readVersion(configReader)
        } else {
            -1
        }
        OpLogUtil.d(LOG_TAG, "assets(打包资源)的Version:${version}")


        // Takes the larger of the stored assets-cache version and the packaged version.
        var cacheVersion = if (localVersion >= version) {
            localVersion
        } else {
            version
        }
        OpLogUtil.d(LOG_TAG, "最后得到缓存的Version:${cacheVersion}")


        val lastVersion = sp.getInt(
            "lantavia_ab_last_version",
            -1
        )

        var httpVersion =
            sp.getInt("lantavia_ab_http_version", -1)
        val userHttpData: Boolean
        // The comparison is strict, so a tie with the http version keeps the assets path.
        if (httpVersion > cacheVersion) {
            OpLogUtil.d(LOG_TAG, "网络Version:$httpVersion > 配置Version:$cacheVersion")
            userHttpData = true
            cacheVersion = httpVersion
        } else {
            OpLogUtil.d(LOG_TAG, "配置Version:$cacheVersion > 网络Version:$httpVersion")
            userHttpData = false
        }

        // When nothing was stored before, lastVersion is -1 and the result is always treated as
        // changed, even if the chosen version is also -1.
        val versionChanged = (lastVersion == -1) || (lastVersion != cacheVersion)

        OpLogUtil.d(LOG_TAG, "比较得到的 version: $cacheVersion, 上次 version: $lastVersion , 是否变化: $versionChanged")


        return LocalVersionContext(
            assetsDataVersion = version,
            version = cacheVersion,
            lastVersion = lastVersion,
            userHttpData = userHttpData,
            versionChanged = versionChanged
        )
    }

    /**
     * Unguarded, so the processor must already exist.
     */
    fun getParameters(): Map<String, AbResultData> {
        return processor.getParameterMap()
    }

    /**
     * 设置实验组ID（测试用）
     */
    @Deprecated("仅供测试用")
    fun setAbGroupId(abGroupId: Int) {
        // Both test helpers log and return instead of throwing when the processor has not been
        // created.
        if (!::processor.isInitialized) {
            OpLogUtil.e(
                LOG_TAG,
                "AbParameterProcessor 未初始化，无法设置 AB Group ID"
            )
            return
        }

        // Refreshes the group id held by the experiment manager and then clears the processor's
        // parameters.
        try {
            OpLogUtil.d(LOG_TAG, "开始设置 AB Group ID: $abGroupId")

            // 第一步：刷新流量分配计算器
            processor.getExperimentManager()
                .refreshAbGroupId()

            OpLogUtil.d(LOG_TAG, "已刷新流量分配计算器的 AB Group ID")

            // 第二步：重新计算所有参数
            processor.clearParameters()
            OpLogUtil.d(LOG_TAG, "已重新计算所有参数")

            OpLogUtil.d(LOG_TAG, "设置 AB Group ID 完成: $abGroupId")

        } catch (e: Exception) {
            OpLogUtil.e(LOG_TAG, "设置 AB Group ID 失败", e)
        }
    }

    @Deprecated("仅供测试用")
    fun setParameter(key: String, defaultValue: Any) {

        // An empty key is rejected before the processor check.
        if (key.isEmpty()) {
            OpLogUtil.e(
                LOG_TAG,
                "参数 key 不能为空"
            )
            return
        }

        if (!::processor.isInitialized) {
            OpLogUtil.e(
                LOG_TAG,
                "AbParameterProcessor 未初始化，无法设置参数值"
            )
            return
        }

        try {
            OpLogUtil.d(LOG_TAG, "开始设置参数值: key=$key, value=$defaultValue")

            // 设置参数值
            processor.setParameterValue(key, defaultValue)

            OpLogUtil.d(LOG_TAG, "设置参数值完成: key=$key, value=$defaultValue")

        } catch (e: Exception) {
            OpLogUtil.e(LOG_TAG, "设置参数值失败", e)
        }
    }

    fun applyDyeing(key: String) {
        // There is no initialization check here. An uninitialized processor throws a runtime
        // exception, which this catch logs.
        try {
            OpLogUtil.d(LOG_TAG, "开始染色，参数值: key=$key")


            // 设置参数值
            processor.dyeParameter(key)

            OpLogUtil.d(LOG_TAG, "设置染色完成，参数值完成: key=$key")

        } catch (e: Exception) {
            OpLogUtil.e(LOG_TAG, "设置参数值失败", e)
        }
    }


    fun reset() {
        // Clears only the dyeing tags; parameters and stored versions are untouched, and the call
        // throws if the processor was never created.
        processor.clearDyeingTags()
    }

}
