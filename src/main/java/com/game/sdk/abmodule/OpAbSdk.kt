/*
 * Entry point of the A/B module. initialize stores the device UUID, loads and checks the local
 * config, registers a method handler and a snapshot reader, groups from local data, then fetches
 * network config asynchronously and regroups. The typed getters read from AbGroupManager's
 * processor and coerce whatever value type is stored, falling back to the caller's default.
 * Dyeing, load-state and the deprecated test methods need initialize to have finished first, and
 * the test methods also need the config's debug flag.
 */
package com.game.sdk.abmodule

import android.app.Application
import app.abtest.AbResultData
import app.ad.AbConfigReader
import app.ad.AbUrlConfig
import com.game.opsdk.core.api.BaseCommonApi
import com.game.opsdk.core.contract.AbParameterSnapshotRegistry
import com.game.opsdk.utils.DeviceUtils
import com.game.opsdk.utils.GsonUtil
import com.game.opsdk.utils.log.OpLogUtil
import com.game.opsdk.uuid.OPUUIDManager
import com.game.sdk.abmodule.handler.AbMethodHandler
import com.game.sdk.abmodule.manager.AbConfigManager
import com.game.sdk.abmodule.manager.AbGroupManager

/** SDK API 类 */
object OpAbSdk {
    /** SDK 是否已经初始化 */
    var isInitialized = false

    /** 是否为 debug 模式 */
    private var debugMode = false

    /**
     * AB 配置管理器
     */
    @Volatile
    private var abManager: AbConfigManager? = null

    /**
     * SDK 初始化方法
     */
    fun initialize(application: Application) {
        // isInitialized is set only at the very end, so a run that returned early on bad config
        // leaves it false and a later call tries again from the start.
        if (isInitialized) {
            OpLogUtil.d("ABModelTest"," AB 已经初始化, 请勿重复初始化")
            return
        }

        // The UUID is pushed into DeviceUtils before the config is read, so it is set even when
        // the config load or check fails below.
        val uuidStore = OPUUIDManager.getInstance(application)
        val uuid = uuidStore.getUUID()
        DeviceUtils.setUuid(uuid)

        val abConfigReader = AbConfigReader.create()
         val abAppInfo =  abConfigReader.loadAbConfig(application)
        // Returns without marking the SDK initialized, so the dyeing, load-state and test methods
        // keep refusing.
        if (abAppInfo == null) {
            OpLogUtil.d("ABModelTest"," ab获取配置失败")
            return
        }
        // This flag from the loaded config is the only gate for the deprecated test methods
        // further down.
        debugMode = abAppInfo.isDebug
        if (debugMode){
            OpLogUtil.d("ABModelTest"," ${GsonUtil.getPrettyGson().toJson(abAppInfo)}")
        }

        // Both ids are required; abHostHttp is only logged and an empty value does not stop
        // initialization.
        if (abAppInfo.appId.isNullOrEmpty() || abAppInfo.targetAppId.isNullOrEmpty()) {
            OpLogUtil.d("ABModelTest"," 配置信息不完整 : appId = ${abAppInfo.appId}, targetAppId = ${abAppInfo.targetAppId}, abHostHttp = ${abAppInfo.abHostHttp}")
            return
        }
        OpLogUtil.d("ABModelTest"," abHostHttp = ${abAppInfo.abHostHttp}")

        // 初始化 Common API 调用处理类
        val abMethodHandler = AbMethodHandler()
        abMethodHandler.setContext(application)
        BaseCommonApi.registerHandler(abMethodHandler)

        // 注册参数读取器到 AbParameterSnapshotRegistry（供通用模块快照使用）
        registerAbParameterSnapshotReader()

        // 先使用本地配置进行分组
        abManager = AbConfigManager(application, abAppInfo)
        // Grouping from local config first gives the getters values before the asynchronous fetch
        // returns.
        abManager?.refreshGroup(abConfigReader)

        // 异步拉取网络配置；为空时使用本地配置强制重算分组
        abManager?.fetchConfigAsync { data ->
            if (data != null) {
                // Network data that arrived triggers a regroup only when the manager finds it
                // changed; a null result forces a recompute from the local reader via the true
                // flag.
                abManager?.regroupIfChanged(data)
            } else {
                OpLogUtil.d("ABModelTest", "网络配置为空，使用本地数据强制重算")
                abManager?.refreshGroup(abConfigReader, true)
            }
        }

        // Runs right after the fetch is started and does not wait for its callback.
        abManager?.ensureDuid()

        isInitialized = true
    }

    /**
     * 获取参数 - Boolean 类型
     *
     * @param paramKey 参数 key
     * @param defaultValue 默认值
     * @return 参数值
     */
    fun getBooleanValue(
        paramKey :String,
        defaultValue:Boolean = false
    ):Boolean{
        // None of the getters check isInitialized; with no processor the value is null and the
        // default is returned.
        val value =  AbGroupManager.getProcessor()?.getParameterValue(paramKey)
        return when (value) {
            is Boolean -> value
            is String -> when {
                // String forms are matched in order, e.g. "TRUE" gives true, "0" gives false, and
                // "2" or "on" give defaultValue.
                value.equals("true", ignoreCase = true) -> true
                value.equals("false", ignoreCase = true) -> false
                value.equals("1") -> true
                value.equals("0") -> false
                value.equals("yes", ignoreCase = true) -> true
                value.equals("no", ignoreCase = true) -> false
                else -> defaultValue
            }
            is Number -> value.toInt() != 0
            null -> defaultValue
            else -> defaultValue
        }
    }


    /**
     * 获取参数 - Int 类型
     *
     * @param paramKey 参数 key
     * @param defaultValue 默认值
     * @return 参数值
     */
    fun getIntValue(
        paramKey :String,
        defaultValue:Int = 0
    ):Int{
        val value =  AbGroupManager.getProcessor()?.getParameterValue(paramKey)
        return when (value) {
            is Int -> value
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: defaultValue
            null -> defaultValue
            else -> defaultValue
        }
    }


    /**
     * 获取参数 - Float 类型
     *
     * @param paramKey 参数 key
     * @param defaultValue 默认值
     * @return 参数值
     */

    fun getFloatValue(
        paramKey :String,
        defaultValue:Float = 0f
    ):Float{

        val value =  AbGroupManager.getProcessor()?.getParameterValue(paramKey)
        return when (value) {
            is Float -> value
            is Double -> value.toFloat()
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull() ?: defaultValue
            null -> defaultValue
            else -> defaultValue
        }
    }

    /**
     * 获取参数 - String 类型
     *
     * @param paramKey 参数 key
     * @param defaultValue 默认值
     * @return 参数值
     */
    fun getStringValue(
        paramKey :String,
        defaultValue:String = ""
    ):String{
        val value =  AbGroupManager.getProcessor()?.getParameterValue(paramKey)
        return when (value) {
            // Non-string values are turned into text, e.g. Int 1 becomes "1" and Boolean true
            // becomes "true".
            null -> defaultValue
            is String -> value
            else -> value.toString()
        }
    }

    /**
     * 根据 paramKey 获取参数值的字符串形式
     *
     * @param paramKey 参数 key
     * @param paramType 参数类型
     * @return 参数值字符串，未找到返回 null
     */
    fun getVariableValue(
        paramKey: String,
        paramType: String
    ): String? {
        // paramType is not read; a missing value is logged and returned as null instead of a
        // default.
        val value = AbGroupManager.getProcessor()?.getParameterValue(paramKey)
        return when (value) {
            null -> {
                OpLogUtil.w("ABModelTest","未找到参数值: $paramKey")
                null
            }
            is String -> value
            else -> value.toString()
        }
    }

    /**
     * 获取染色标签
     *
     */
    fun getDyeingTags(): Set<String> {
        if (!isInitialized) {
            OpLogUtil.d("ABModelTest","AbConfigManager 未初始化")
            return emptySet()
        }
        // Returns an empty set before initialization; otherwise it returns whatever keys
        // AbGroupManager reports as processed.
        return AbGroupManager.getProcessedKeys()
    }

    /**
     * 设置染色参数
     *
     * @param paramKey 参数 key
     */
    fun setABTestDyeing(paramKey: String){
        if (!isInitialized) {
            OpLogUtil.d("ABModelTest","AbConfigManager 未初始化")
            return
        }
        // An empty key is rejected before it reaches AbGroupManager.
        if (paramKey.isEmpty()) {
            OpLogUtil.d("ABModelTest","paramKey 不能为空")
            return
        }
        AbGroupManager.applyDyeing(paramKey)
    }

    /**
     * 获取是否已加载ab配置完成
     */
    fun getAbLoadComplete():Boolean{
        if (!isInitialized) {
            OpLogUtil.d("ABModelTest","AbConfigManager 未初始化")
            return false
        }
        // Reports AbGroupManager's processed state, which is false until initialize has completed.
        return AbGroupManager.isProcessed()
    }

    /**
     * 测试用 - 设置分组 id（仅 debug 模式）
     *
     */
    @Deprecated("仅供测试用")
    fun setABGroupId(abGroupId:Int){
        if (!isInitialized) {
            OpLogUtil.d("ABModelTest","AbConfigManager 未初始化")
            return
        }
        // Test methods refuse to act when the loaded config is not in debug mode.
        if (!debugMode) {
            OpLogUtil.d(" 正式不可调用此方法")
            return
        }

        // abManager is always set once isInitialized is true, so this call reaches the manager.
        abManager?.setAbGroupId(abGroupId)

        OpLogUtil.d("ABModelTest","setABGroupId 方法仅供测试调试用，请不要调用此方法 ")
    }



    /**
     * 获取所有分组和key-value
     */
    @Deprecated("仅供测试用")
    fun getAllKeyValue():Map<String , AbResultData>?{
        if (!isInitialized) {
            OpLogUtil.d("ABModelTest","AbConfigManager 未初始化")
            return null
        }
        if (!debugMode) {
            OpLogUtil.d(" 正式不可调用此方法")
            return null
        }
        OpLogUtil.d("ABModelTest","getABKeyValue 方法仅供测试调试用，请不要调用此方法")
        // Returns AbGroupManager's parameter map to the caller.
        return AbGroupManager.getParameters()
    }

    /**
     * 设置key-value 用于测试 动态调整分组参数
     */
    @Deprecated("仅供测试用")
    fun setABKeyValue(key :String , defaultValue:Any){
        if (!isInitialized) {
            OpLogUtil.d("ABModelTest","AbConfigManager 未初始化")
            return
        }
        if (!debugMode) {
            OpLogUtil.d(" 正式不可调用此方法")
            return
        }
        // Writes the value straight into AbGroupManager, so later getter calls for this key see
        // it.
        AbGroupManager.setParameter(key, defaultValue)

        OpLogUtil.d("ABModelTest","setABKeyValue 方法仅供测试调试用，请不要调用此方法")

    }

    /**
     * 测试用
     */
    @Deprecated("仅供测试用")
    fun setSessionId( ){
        if (!isInitialized) {
            OpLogUtil.d("ABModelTest","AbConfigManager 未初始化")
            return
        }
        if (!debugMode) {
            OpLogUtil.d(" 正式不可调用此方法")
            return
        }
        // Turns on AbUrlConfig's debug flag.
        AbUrlConfig.setAbDebugFlag(true)
        OpLogUtil.d("ABModelTest","setSessionId 方法已废弃，不再执行任何操作")
    }



    /** 注册参数读取器，供通用模块读取 AB 参数 */
    private fun registerAbParameterSnapshotReader() {
        // Each reader method delegates to the matching public getter, so snapshot reads get the
        // same type coercion and defaults; the reader exposes Boolean, Int and String but no
        // Float.
        AbParameterSnapshotRegistry.register(object : AbParameterSnapshotRegistry.Reader {
            override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
                OpAbSdk.getBooleanValue(key, defaultValue)

            override fun getInt(key: String, defaultValue: Int): Int =
                OpAbSdk.getIntValue(key, defaultValue)

            override fun getString(key: String, defaultValue: String): String =
                OpAbSdk.getStringValue(key, defaultValue)
        })
    }

}
