/*
 * Keeps analytics adapters in a concurrent map keyed by platform name. An event goes to the one
 * named adapter. User properties, session restarts and destroy go to every registered adapter.
 */
package app.ad

import ad.core.SessionManager
import com.game.opsdk.analytic.core.adapter.AnalyticsAdapter
import com.game.opsdk.analytic.core.adapter.withoutNulls
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 已注册的分析适配器，按平台名分发事件与用户属性。
 */
class AdapterManager {

    val adapters = ConcurrentHashMap<AdapterName, AnalyticsAdapter>()

    /** 异步分发事件用的作用域。 */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun register(name: AdapterName, adapter: AnalyticsAdapter) {
        // Registering a name that already exists replaces the old adapter without destroying it.
        adapters[name] = adapter
    }

    fun remove(name: AdapterName) {
        adapters.remove(name)
    }

    fun sendEvent(eventName: String, eventType: Int, eventParams: Map<String, Any?>, adapterName: AdapterName) {
        // Null-valued params are dropped before tracking, and an unregistered name makes this call
        // do nothing.
        adapters[adapterName]?.trackEvent(eventName, eventType, eventParams.withoutNulls())
    }

    fun setUserProperties(userProperties: Map<String, Any?>) {
        // withoutNulls is applied once for each adapter, inside the loop.
        adapters.values.forEach { it.setUserProperties(userProperties.withoutNulls()) }
    }

    /** 调试：以当前会话重新开始各平台会话（BISDK 进入测试模式）。 */
    fun setSessionId() {
        adapters.values.forEach { it.startSession(SessionManager.getInstance().sessionId) }
    }

    fun destroy() {
        // Adapters are destroyed before the map is cleared. After that, sendEvent does nothing
        // until adapters are registered again.
        adapters.values.forEach { it.destroy() }
        adapters.clear()
    }

    companion object {
        @Volatile
        var instance: AdapterManager? = null
    }
}
