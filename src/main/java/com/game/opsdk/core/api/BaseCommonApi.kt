/*
 * Routes JSON requests from Unity to module handlers and sends native callbacks back to Unity. The
 * string entry point handleRequest parses an SdkRequest and chooses a thread. The typed
 * handleRequest splits "module.method", looks up the handler by module name, and wraps the
 * handler's result or error in an SdkResponse. That response is then serialized back to JSON.
 * Handlers live in one shared concurrent map, so a module must be registered before its requests
 * arrive. Callback pushes are posted to the main thread and return at once.
 */
package com.game.opsdk.core.api

import app.ad.UnityBridge
import com.game.opsdk.core.env.SdkApiEnvironment
import com.game.opsdk.core.utils.MainThreadUtils
import com.game.opsdk.utils.GsonUtil
import com.game.opsdk.utils.log.OpLogUtil
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

object BaseCommonApi {
    /**
     * Keyed by the name each handler reports from getModuleName(). It is a concurrent map, so
     * registration and dispatch can run on different threads without extra locking.
     */
    private val handlers = ConcurrentHashMap<String, MethodHandler>()

    /**
     * Runs inside the main-thread task and serializes the SdkResponse to JSON. If handling or
     * serialization throws, it answers with code -5 and keeps the request's id.
     */
    private fun handleRequestAsJson(request: SdkRequest): String {
        return try {
            val response = handleRequest(request)
            GsonUtil.gson.toJson(response)
        } catch (e: Exception) {
            OpLogUtil.e("LantaVia", "Failed to handle request", e)
            val response = SdkResponse.error(
                request.requestId,
                -5,
                "Failed to handle request: ${e.message}"
            )
            GsonUtil.gson.toJson(response)
        }
    }

    private fun pushCallbackReceivedToUnity(jsonData: String) {
        try {
            UnityBridge.sendCallbackReceived(jsonData)
            OpLogUtil.d("LantaVia", "Callback sent to Unity, data: $jsonData")
        } catch (e: Exception) {
            OpLogUtil.e("LantaVia", "Failed to send callback to Unity", e)
        }
    }

    fun resolveSdkApiBaseUrl(forceTestBackend: Boolean? = null): String =
        SdkApiEnvironment.resolveBaseUrl(forceTestBackend)

    /**
     * Builds a new map on each call, so registrations made later do not change a map already
     * returned. Each handler is asked for its method list at call time.
     */
    fun getAllSupportedMethods(): Map<String, List<String>> {
        val result = mutableMapOf<String, List<String>>()
        handlers.forEach { (moduleName, handler) ->
            result[moduleName] = handler.getSupportedMethods()
        }
        return result
    }

    fun getRegisteredModules(): Set<String> {
        return handlers.keys.toSet()
    }

    fun getSupportedMethods(moduleName: String): List<String>? {
        return handlers[moduleName]?.getSupportedMethods()
    }

    /**
     * Always answers with a JSON SdkResponse string rather than throwing on bad input.
     * Tracking-style methods run on the calling thread. All other methods run on the main thread,
     * and the wait is bounded by the value passed to runOnMainThread.
     */
    @Throws(InterruptedException::class)
    fun handleRequest(requestJson: String): String {
        val currentThreadName = Thread.currentThread().name
        val isMainThread = MainThreadUtils.isMainThread()

        OpLogUtil.d("LantaVia", "unity 发送的参数 -> : $requestJson, 当前线程: $currentThreadName, 是否主线程: $isMainThread")

        val request = try {
            GsonUtil.gson.fromJson(requestJson, SdkRequest::class.java)
        } catch (e: Exception) {
            OpLogUtil.e("LantaVia", "Failed to parse JSON to SdkRequest", e)
            // The full parse failed, so a looser parse as a plain JsonObject tries to recover
            // requestId for the error reply. If that also fails or the field is absent, -1 is
            // used, and the reply carries code -1.
            val requestId = try {
                val json = GsonUtil.gson.fromJson(requestJson, JsonObject::class.java)
                json.get("requestId")?.asInt ?: -1
            } catch (_: Exception) {
                -1
            }
            val errorResponse = SdkResponse.error(
                requestId,
                -1,
                "Failed to parse JSON: ${e.message}"
            )
            return GsonUtil.gson.toJson(errorResponse)
        }

        val method = request.method
        // This is a case-insensitive substring test on the whole "module.method" string. For
        // example, "analytics.TrackEventLevel" counts as non-critical because it contains
        // "trackEvent".
        val isNonCriticalMethod = method.contains("trackEvent", ignoreCase = true) ||
                method.contains("trackAppsFlyerEvent", ignoreCase = true) ||
                method.contains("trackFirebaseEvent", ignoreCase = true) ||
                method.contains("trackPlatformEvents", ignoreCase = true) ||
                method.contains("trackAxonAndBiEvent", ignoreCase = true)

        if (isNonCriticalMethod) {
            OpLogUtil.d("LantaVia", "执行非关键方法: $method, 直接启动，不切换线程")
            // The handler's result and any error are discarded. The caller always gets success
            // with a null result, even when the module is not found or the format is invalid.
            try {
                handleRequest(request)
                OpLogUtil.d("LantaVia", "Non-critical method executed: ${request.method}")
            } catch (e: Exception) {
                OpLogUtil.e("LantaVia", "Failed to execute non-critical method: $method", e)
            }
            val successResponse = SdkResponse.success(request.requestId, null)
            val response = GsonUtil.gson.toJson(successResponse)
            OpLogUtil.d("LantaVia", "返回成功响应: $response")
            return response
        }

        // Blocks this thread until the main thread produces the JSON or the limit 3L runs out. A
        // null result is treated as the timeout case below.
        val response = MainThreadUtils.runOnMainThread(3L) {
            handleRequestAsJson(request)
        }

        if (response != null) {
            return response
        }

        // Only the reply changes here: it becomes code -6 and keeps the original requestId.
        OpLogUtil.w("LantaVia", "Main thread execution timeout for method: ${request.method}, returning timeout error response to avoid blocking Unity thread")
        val timeoutErrorResponse = SdkResponse.error(
            request.requestId,
            -6,
            "Request timeout: main thread may be blocked"
        )
        return GsonUtil.gson.toJson(timeoutErrorResponse)
    }

    /**
     * Returns at once. The push to Unity runs later on the main thread, and a failure there is
     * only logged.
     */
    fun onNativeCallback(jsonData: String) {
        MainThreadUtils.runOnMainThreadAsync {
            pushNativeCallbackToUnity(jsonData)
        }
    }

    /**
     * A second handler that reports the same module name replaces the first one.
     */
    fun registerHandler(handler: MethodHandler) {
        val moduleName = handler.getModuleName()
        handlers[moduleName] = handler
        OpLogUtil.d("LantaVia", "Registered handler for module: $moduleName")
        OpLogUtil.d("LantaVia", "Supported methods: ${handler.getSupportedMethods().joinToString(", ")}")
    }

    fun sendCallbackReceivedToUnity(jsonData: String) {
        MainThreadUtils.runOnMainThreadAsync {
            pushCallbackReceivedToUnity(jsonData)
        }
    }

    /**
     * Removing a name that is not registered changes nothing. Later requests for a removed module
     * get code -3.
     */
    fun unregisterHandler(moduleName: String) {
        handlers.remove(moduleName)
        OpLogUtil.d("LantaVia", "Unregistered handler for module: $moduleName")
    }

    private fun pushNativeCallbackToUnity(jsonData: String) {
        try {
            UnityBridge.sendNativeCallback(jsonData)
            OpLogUtil.d("LantaVia", "Callback sent to Unity, data: $jsonData")
        } catch (e: Exception) {
            OpLogUtil.e("LantaVia", "Failed to send callback to Unity", e)
        }
    }

    /**
     * Error codes follow the stage reached: -2 for a bad method format, -3 for an unknown module,
     * -4 when the handler throws, and -5 for any other exception. Otherwise the handler's result
     * is wrapped as success.
     */
    fun handleRequest(request: SdkRequest): SdkResponse {
        try {
            // With limit = 2 the string splits only at the first dot. "ad.show.banner" gives
            // module "ad" and method "show.banner", while "ad" alone gives one part and is
            // rejected.
            val parts = request.method.split(".", limit = 2)
            if (parts.size != 2) {
                return SdkResponse.error(
                    request.requestId,
                    -2,
                    "Invalid method format. Expected: 'module.method', got: '${request.method}'"
                )
            }

            val moduleName = parts[0]
            val methodName = parts[1]

            val handler = handlers[moduleName]
            if (handler == null) {
                return SdkResponse.error(
                    request.requestId,
                    -3,
                    "Module '$moduleName' not found"
                )
            }

            // This method is also passed to the "ad" module, and that call's result is ignored. If
            // it throws, the error is logged and the target module still runs. When the target
            // module is "ad" itself, it is invoked only once.
            if (methodName == "trackAxonAndBiEvent") {
                val adHandler = handlers["ad"]
                if (adHandler != null && moduleName != "ad") {
                    try {
                        adHandler.handle(methodName, request.params)
                    } catch (e: Exception) {
                        OpLogUtil.e("LantaVia", "Ad handler error for method: ${request.method}", e)
                    }
                }
            }

            // The return inside the catch exits with code -4, so the success line below runs only
            // when the handler returned normally.
            val result = try {
                handler.handle(methodName, request.params)
            } catch (e: Exception) {
                OpLogUtil.e("LantaVia", "Handler error for method: ${request.method}", e)
                return SdkResponse.error(
                    request.requestId,
                    -4,
                    "Handler error: ${e.message}"
                )
            }

            return SdkResponse.success(request.requestId, result)
        } catch (e: Exception) {
            OpLogUtil.e("LantaVia", "Failed to handle request", e)
            return SdkResponse.error(
                request.requestId,
                -5,
                "Internal error: ${e.message}"
            )
        }
    }
}
