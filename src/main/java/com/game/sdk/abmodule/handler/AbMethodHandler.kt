/*
 * Routes calls addressed to the "ab" module, by method name, to AB-test lookups, setters and state
 * snapshots, and wraps every outcome in a map. handle picks a companion helper; each value and
 * setter helper casts entries of the loosely typed parameter map, checks for missing values, calls
 * OpAbSdk, and catches its own exceptions. A getter that succeeds puts the looked-up value under
 * "success", a setter that succeeds puts true, and a failure puts false with a message. The two
 * snapshot builders copy registry, bridge and readiness state into plain maps.
 */
package com.game.sdk.abmodule.handler

import android.app.Application
import com.game.opsdk.core.api.MethodHandler
import com.game.opsdk.core.bootstrap.SdkReadiness
import com.game.opsdk.core.contract.AbSnapshotRegistry
import com.game.opsdk.core.contract.AttributionBridge
import com.game.opsdk.utils.log.OpLogUtil
import com.game.sdk.abmodule.OpAbSdk

/**
 * Holds no state. All work is done in companion functions, which can also be called directly
 * without an instance.
 */
class AbMethodHandler : MethodHandler {

    companion object {
        /**
         * AB 快照·状态快照合成：
         *   - generation：AB 组更新代际，无快照时为 0
         *   - stable：初始映射是否稳定
         *   - complete：AB 是否加载完成
         *   - attributionLive / attributionStableFallback：归因就绪度
         */
        fun buildAbSnapshot(): Map<String, Any?> {
            // When the registry has nothing, this fallback reads complete straight from OpAbSdk.
            // So "complete" can be true even while "generation" is 0 and "stable" is false.
            val s = AbSnapshotRegistry.current()
                ?: AbSnapshotRegistry.Snapshot(generation = 0, stable = false, complete = OpAbSdk.getAbLoadComplete())
            // The two attribution flags come from SdkReadiness, not from the snapshot s, so they
            // are read apart from the other three values.
            return mapOf(
                "generation" to s.generation,
                "stable" to s.stable,
                "complete" to s.complete,
                "attributionLive" to SdkReadiness.attributionLive,
                "attributionStableFallback" to SdkReadiness.attributionStableFallback
            )
        }

        /**
         * 归因快照：
         *   - channel/campaign：渠道/活动名
         *   - isLive：channel 是否为实时归因
         *   - stableFallback：是否为稳定兜底
         *   - ready：是否就绪
         *   - isStable：是否稳定
         */
        fun buildAttributionSnapshot(): Map<String, Any?> {
            // Each of the six fields is copied under its own key with no checks, so this map has
            // the same shape whether or not attribution is ready.
            val s = AttributionBridge.currentSnapshot()
            return mapOf(
                "channel" to s.channel,
                "campaign" to s.campaign,
                "isLive" to s.isLive,
                "stableFallback" to s.stableFallback,
                "ready" to s.ready,
                "isStable" to s.isStable
            )
        }

        fun getIntValue(paramMap: Map<String, Any?>?): Map<String, Any> {
            // The initial 0 is never returned: every path either returns early with a failure map
            // or assigns the SDK result first.
            var value: Int = 0
            try {
                // JSON numbers arrive as Double, so any Number is taken.
                val key = paramMap?.get("paramKey") as String?
                val defaultValue = (paramMap?.get("defaultValue") as Number?)?.toInt()
                OpLogUtil.d("ABModelTest", "getIntValue: key=$key, defaultValue=$defaultValue");

                // Both checks run after logging, so a bad call is still logged with its raw values
                // before the failure is returned.
                if (key == null) {
                    return mapOf("success" to false, "message" to "paramKey 不能为空")
                }
                if (defaultValue == null) {
                    return mapOf("success" to false, "message" to "defaultValue 不能为空")
                }

                value = OpAbSdk.getIntValue(key, defaultValue)
            } catch (e: Exception) {
                OpLogUtil.e("ABModelTest", "处理方法时出错: getIntValue", e)
                return mapOf("success" to false, "message" to "处理方法时出错")
            }
            // On success, "success" holds the looked-up value rather than a flag. If the cast or
            // the lookup throws, success false with a message is returned instead.
            return mapOf("success" to value)
        }

        fun getStringValue(paramMap: Map<String, Any?>?): Map<String, Any> {
            var value: String = "";
            try {
                // A paramKey that is not a String throws ClassCastException here, which the catch
                // below turns into success false.
                val key = paramMap?.get("paramKey") as String?
                val defaultValue = paramMap?.get("defaultValue") as String?
                OpLogUtil.d("ABModelTest", "getStringValue: key=$key, defaultValue=$defaultValue");

                if (key == null) {
                    return mapOf("success" to false, "message" to "paramKey 不能为空")
                }
                // An empty string passes this check; only a missing or null defaultValue is
                // rejected.
                if (defaultValue == null) {
                    return mapOf("success" to false, "message" to "defaultValue 不能为空")
                }

                value = OpAbSdk.getStringValue(key, defaultValue)
            } catch (e: Exception) {
                OpLogUtil.e("ABModelTest", "处理方法时出错: getStringValue", e)
                return mapOf("success" to false, "message" to "处理方法时出错")
            }
            return mapOf("success" to value)
        }

        fun setABGroupId(paramMap: Map<String, Any?>?): Map<String, Any> {
            try {
                // Any Number is accepted and truncated, so 1000.9 becomes 1000 and passes the
                // range check below.
                val abGroupId = (paramMap?.get("abGroupId") as Number?)?.toInt()
                OpLogUtil.d("ABModelTest", "SetABGroupId: abGroupId=$abGroupId");

                if (abGroupId == null) {
                    return mapOf("success" to false, "message" to "abGroupId 不能为空")
                }

                // The bounds are inclusive: 0 and 1000 are accepted, while -1 and 1001 are
                // rejected before OpAbSdk is called.
                if (abGroupId < 0 || abGroupId > 1000) {
                    return mapOf("success" to false, "message" to "abGroupId 必须在(0,1000) 区间")
                }

                OpAbSdk.setABGroupId(abGroupId)
            } catch (e: Exception) {
                OpLogUtil.e("ABModelTest", "处理方法时出错: getIntValue", e)
                return mapOf("success" to false, "message" to "处理方法时出错")
            }
            // This line is reached only when the cast and the SDK call succeed.
            return mapOf("success" to true)
        }

        fun setABKeyValue(paramMap: Map<String, Any?>?): Map<String, Any> {
            try {
                val key = paramMap?.get("paramKey") as String?
                val value = paramMap?.get("defaultValue")
                OpLogUtil.d("ABModelTest", "SetABKeyValue: key=$key, defaultValue=$value");

                if (key == null) {
                    return mapOf("success" to false, "message" to "paramKey 不能为空")
                }
                if (value == null) {
                    return mapOf("success" to false, "message" to "defaultValue 不能为空")
                }

                OpAbSdk.setABKeyValue(key, value)
            } catch (e: Exception) {
                OpLogUtil.e("ABModelTest", "处理方法时出错: getIntValue", e)
                return mapOf("success" to false, "message" to "处理方法时出错")
            }
            // As in setABGroupId, an exception here yields success false with a message.
            return mapOf("success" to true)
        }

        fun setABTestDyeing(paramMap: Map<String, Any?>?): Map<String, Any> {
            try {
                val key = paramMap?.get("paramKey") as String?
                OpLogUtil.d("ABModelTest", "SetABTestDyeing -> key=$key ");

                // A key made only of spaces is rejected here, as is an empty one.
                if (key == null || key.isBlank()) {
                    return mapOf("success" to false, "message" to "paramKey 不能为空")
                }

                // Only the trimmed key is sent, so " abc " is stored as "abc". The blank check
                // above ensures the trimmed result is never empty.
                OpAbSdk.setABTestDyeing(key.trim())
            } catch (e: Exception) {
                OpLogUtil.e("ABModelTest", "处理方法时出错: getIntValue", e)
                return mapOf("success" to false, "message" to "处理方法时出错")
            }
            return mapOf("success" to true)
        }

        fun getFloatValue(paramMap: Map<String, Any?>?): Map<String, Any> {
            var value: Float = 0.0f;
            try {
                // JSON numbers arrive as Double, so any Number is taken.
                val key = paramMap?.get("paramKey") as String?
                val defaultValue = (paramMap?.get("defaultValue") as Number?)?.toFloat()
                OpLogUtil.d("ABModelTest", "getFloatValue: key=$key, defaultValue=$defaultValue");

                if (key == null) {
                    return mapOf("success" to false, "message" to "paramKey 不能为空")
                }
                if (defaultValue == null) {
                    return mapOf("success" to false, "message" to "defaultValue 不能为空")
                }

                // The result is stored as a Float, and the caller receives it under "success" in
                // the same way as the integer getter.
                value = OpAbSdk.getFloatValue(key, defaultValue)
            } catch (e: Exception) {
                OpLogUtil.e("ABModelTest", "处理方法时出错: getFloatValue", e)
                return mapOf("success" to false, "message" to "处理方法时出错")
            }
            return mapOf("success" to value)
        }

        fun getBooleanValue(paramMap: Map<String, Any?>?): Map<String, Any> {
            var value: Boolean = false;
            try {
                // A non-Boolean defaultValue fails the cast, and the method returns success false
                // with a message.
                val key = paramMap?.get("paramKey") as String?
                val defaultValue = paramMap?.get("defaultValue") as Boolean?
                OpLogUtil.d("ABModelTest", "getBooleanValue: key=$key, defaultValue=$defaultValue");

                if (key == null) {
                    return mapOf("success" to false, "message" to "paramKey 不能为空")
                }
                if (defaultValue == null) {
                    return mapOf("success" to false, "message" to "defaultValue 不能为空")
                }

                value = OpAbSdk.getBooleanValue(key, defaultValue)
            } catch (e: Exception) {
                OpLogUtil.e("ABModelTest", "处理方法时出错: getBooleanValue", e)
                return mapOf("success" to false, "message" to "处理方法时出错")
            }
            return mapOf("success" to value)
        }
    }
    /**
     * 获取此处理器支持的模块名称
     * @return 模块名称
     */
    override fun getModuleName(): String {
        // handle replies to calls addressed to this module name.
        return "ab"
    }

    /**
     * 获取此处理器支持的方法列表
     * @return 方法名称列表
     */
    override fun getSupportedMethods(): List<String> {
        // Each of these eleven names has its own branch in handle. A name added here without a
        // branch there falls into the unknown-method reply.
        return listOf(
            "getStringValue",
            "getIntValue",
            "getFloatValue",
            "getBooleanValue",
            "setSessionId",
            "setABGroupId",
            "setABKeyValue",
            "setABTestDyeing",
            "getAbLoadComplete",
            "getAbSnapshot",
            "getAttributionSnapshot"
        )
    }

    /**
     * 处理方法调用
     * @param method 方法名称
     * @param params 参数
     * @return 处理结果
     */
    override fun handle(method: String, params: Map<String, Any?>?): Any {
        // This outer catch mainly covers branches without their own try, such as setSessionId,
        // getAbLoadComplete and the two snapshot builders. The value helpers catch their own
        // exceptions.
        return try {
            when (method) {
                "setSessionId" -> {
                    // No parameters are read here. Any params passed in are ignored, and success
                    // is true whenever the call returns.
                    OpAbSdk.setSessionId();
                    mapOf("success" to true)
                }
                "getAbLoadComplete" -> mapOf("abLoadComplete" to OpAbSdk.getAbLoadComplete())
                "getIntValue" -> getIntValue(params);
                "getFloatValue" -> getFloatValue(params);
                "getBooleanValue" -> getBooleanValue(params);
                "getStringValue" -> getStringValue(params);
                "setABGroupId" -> setABGroupId(params);
                "setABTestDyeing" -> setABTestDyeing(params);
                "setABKeyValue" -> setABKeyValue(params);

                // AB 快照
                "getAbSnapshot" -> buildAbSnapshot()

                // 归因快照
                "getAttributionSnapshot" -> buildAttributionSnapshot()
                else -> {
                    // Unknown names are logged and answered with success false rather than thrown,
                    // so a caller that calls an unsupported method still receives a map.
                    OpLogUtil.e("ABModelTest", "未知方法: $method")
                    mapOf("success" to false, "message" to "没有方法")
                }
            }
        } catch (e: Exception) {
            OpLogUtil.e("ABModelTest", "处理方法时出错: $method", e)
            mapOf("success" to false, "message" to "处理方法时出错")
        }
    }

    fun setContext(context: Application) {

    }


}
