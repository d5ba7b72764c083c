/*
 * Wraps a callback type and optional parameters into one JSON object with "method" and "params"
 * keys and passes that string to BaseCommonApi.onNativeCallback. The Gson instance is shared by
 * all calls, and any exception during serialization or delivery is caught and logged, never thrown
 * to the caller.
 */
package analytics2

import com.game.opsdk.core.api.BaseCommonApi
import com.game.opsdk.utils.log.OpLogUtil
import com.google.gson.Gson

/**
 * AB 配置回调管理器
 */
object AbConfigCallback {

    private val gson = Gson()

    /**
     * 回调方法类型
     */
    enum class CallbackType(val eventName: String) {
        /** AB 配置加载成功 */
        AB_CONFIG_SUCCESS_LOADED("AbLoadSuccess"),

        /** AB 数据更新 */
        AB_DATA_UPDATED("AbDataUpdated")
    }

    /**
     * 发送配置回调
     *
     * @param method 回调方法类型
     * @param extraParams 额外参数（Map），可选
     */
    fun sendCallback(method: CallbackType, extraParams: Map<String, Any?>? = null) {
        try {
            // A null extraParams becomes an empty map, so "params" is always serialized as an
            // object, never as null.
            val jsonString = gson.toJson(
                mapOf(
                    "method" to method.eventName,
                    "params" to (extraParams ?: emptyMap<String, Any>())
                )
            )

            BaseCommonApi.onNativeCallback(jsonString)

            OpLogUtil.d(
                "ABModelTest",
                "已发送: ${method.eventName}, params=$extraParams"
            )

        } catch (e: Exception) {
            OpLogUtil.e("ABModelTest", "发送配置回调失败", e)
        }
    }
}
