/*
 * Singleton that sends attribution init, data callbacks and event tracking to an
 * AttributionManager kept in mutable fields. init only proceeds when initialized is already true.
 * It installs an AttributionCallbackRelay, asks the manager for the preferred SDK or a fallback,
 * and reports failures to initListener. trackEvent logs events straight to the manager once a
 * provider is ready, and otherwise adds them to a bounded queue under queueLock until
 * flushPendingEvents replays them. bindCallback wraps the data callback to add consume_time and
 * resends data cached during init. fetchFirebaseAdId fills adId on a main-thread coroutine.
 */
package app.ad

import android.content.Context
import app.abtest.AttributionListener
import app.abtest.AttributionManager
import app.abtest.AttributionSdkType
import com.game.opsdk.user.AttributionDataCallback
import com.game.opsdk.utils.log.OpLogUtil
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * 用户归因SDK入口类
 *
 * 职责：
 * - 初始化和管理归因SDK
 * - 提供事件追踪等核心功能
 */
internal object UserAttribution {

    /**
     * 归因数据回调接口
     */
    var attributionCallback: AttributionDataCallback? = null

    /**
     * Assigned from outside this object; while it is null, most methods here do nothing or queue
     * their work.
     */
    var attributionManager: AttributionManager? = null
    /**
     * Has to be true before init continues or before trackEvent sends directly. init reads this
     * flag but never sets it.
     */
    var initialized: Boolean = false
    var initListener: AttributionListener? = null

    /**
     * Stays null until the Firebase app instance ID fetch completes, and remains null if the fetch
     * fails, so a later fetchFirebaseAdId call tries again.
     */
    var adId: String? = null

    private data class PendingTrackEvent(val eventName: String, val info: Map<String, Any?>?)

    private val queueLock = Any()
    /**
     * A FIFO of events recorded before the manager is ready. enqueuePending caps it at 256, and it
     * is only touched under queueLock.
     */
    private val pendingEvents = ArrayDeque<PendingTrackEvent>()

    /**
     * SupervisorJob stops one failed launch from cancelling the others, and work runs on the main
     * dispatcher.
     */
    private val coroutineScope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.Main)
    }

    fun init(
        preferredType: AttributionSdkType,
        appKey: String,
        firebaseApiKey: String?,
        isLogEnabled: Boolean,
        projectName: String?
    ): AttributionSdkType? {
        // Read before the initialized check. If it is null, the ?. calls below leave resolvedSdk
        // null and init goes down the failure path.
        val manager = attributionManager
        if (!initialized) {
            val message = "UserAttributionSDK 未初始化"
            OpLogUtil.w("UserAttributionSDK", message)
            initListener?.onAttributionInitFailed(message)
            return null
        }
        return try {
            // The same relay goes to the manager and its current provider before
            // initPreferredOrFallback runs, so callbacks fired during init reach it.
            val callbackRelay = AttributionCallbackRelay()
            manager?.initCallback = callbackRelay
            manager?.currentProvider?.callback = callbackRelay
            val resolvedSdk = manager?.initPreferredOrFallback(
                preferredType = preferredType,
                appKey = appKey,
                appToken = firebaseApiKey,
                debug = isLogEnabled,
                customUserId = projectName
            )
            if (resolvedSdk != null) {
                OpLogUtil.d("UserAttributionSDK", "归因 SDK 初始化成功: ${resolvedSdk.name}")
            } else {
                val message = "未能初始化任一归因 SDK"
                OpLogUtil.e("UserAttributionSDK", message)
                initListener?.onAttributionInitFailed(message)
            }
            resolvedSdk
        } catch (e: Exception) {
            OpLogUtil.e("UserAttributionSDK", "安全初始化归因时发生异常", e)
            initListener?.onAttributionInitFailed(e.message ?: "未知错误")
            null
        }
    }

    /**
     * Call this after attributionCallback changes. If both fields are set, it wraps the callback
     * and resends cached data. A null callback clears the manager's callback, and a null manager
     * means nothing happens.
     */
    fun bindCallback() {
        val callback = attributionCallback
        val manager = attributionManager
        if (callback != null && manager != null) {
            manager.attributionCallback = { dataMap -> addConsumeTime(manager, callback, dataMap) }
            flushCachedAttribution(manager)
        } else if (callback == null && manager != null) {
            manager.attributionCallback = null
        }
    }

    private fun addConsumeTime(
        manager: AttributionManager,
        callback: AttributionDataCallback,
        dataMap: Map<String, Any?>
    ) {
        // Works on a copy, so the manager's map is left unchanged.
        val mutableDataMap = dataMap.toMutableMap()
        // For example, a start of 1000 and a current time of 1450 give consume_time 450. A null
        // start time or a negative gap leaves the key out.
        val elapsed = manager.initStartTime?.let { startTime ->
            System.currentTimeMillis() - startTime
        }
        if (elapsed != null && elapsed >= 0) {
            mutableDataMap["consume_time"] = elapsed
        }
        callback.onAttributionDataReceived(mutableDataMap)
    }

    fun flushCachedAttribution(manager: AttributionManager) {
        // Drops entries with null keys. A null or empty result sends nothing.
        val cachedData = manager.getAttributionData()?.mapNotNull { (key, value) ->
            key?.let { it to value }
        }?.toMap()?.toMutableMap()
        if (!cachedData.isNullOrEmpty()) {
            OpLogUtil.d("UserAttributionSDK", "补发 init 期间缓存的归因数据: ${cachedData.keys}")
            manager.notifyAttributionReceived(cachedData)
        }
    }

    fun flushPendingEvents() {
        // With no manager, the queue is kept for a later flush.
        val manager = attributionManager ?: return
        // Takes a snapshot and clears the queue under the lock, then sends outside it so logEvent
        // never holds queueLock. Events enqueued in the meantime wait for the next flush.
        val snapshot = synchronized(queueLock) {
            if (pendingEvents.isEmpty()) return
            val list = pendingEvents.toList()
            pendingEvents.clear()
            list
        }
        OpLogUtil.d("UserAttributionSDK", "归因初始化成功，补发暂存埋点 ${snapshot.size} 条")
        // Each failure is logged and skipped; a failed event is not put back in the queue.
        snapshot.forEach { pending ->
            try {
                manager.logEvent(pending.eventName, pending.info)
            } catch (e: Exception) {
                OpLogUtil.e("UserAttributionSDK", "补发暂存埋点失败: ${pending.eventName}", e)
            }
        }
    }

    /**
     * 获取 Firebase 广告 ID，已获取过则不再重复获取
     */
    fun fetchFirebaseAdId(context: Context) {
        // Only a non-null adId stops a new fetch, so calls made before the first coroutine
        // finishes each launch another request.
        if (adId != null) {
            OpLogUtil.d("UserAttributionSDK", "Firebase 广告 ID 已获取: $adId")
            return
        }
        coroutineScope.launch {
            adId = try {
                FirebaseAnalytics.getInstance(context).appInstanceId.await()
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * 记录事件
     * @param eventName 事件名称
     * @param eventParams 事件参数（可选）
     */
    fun trackEvent(eventName: String, eventParams: Map<String, Any?>?) {
        OpLogUtil.d("UserAttributionSDK", "trackEvent: $eventName")
        val manager = attributionManager
        // Sending directly needs a manager, the initialized flag and at least one initialized
        // provider. Anything else goes to the queue for flushPendingEvents.
        if (manager != null && initialized && manager.providers.values.any { it.initialized }) {
            manager.logEvent(eventName = eventName, properties = eventParams)
            return
        }
        enqueuePending(eventName, eventParams)
    }


    fun enqueuePending(eventName: String, info: Map<String, Any?>?) {
        OpLogUtil.d("UserAttributionSDK", "归因管理器未就绪，暂存埋点事件: $eventName")
        // Copies the params into a HashMap so later changes by the caller don't alter the queued
        // event.
        val safeInfo = info?.let { HashMap(it) }
        val queueSize = synchronized(queueLock) {
            // Drops the oldest events first: with 256 queued, adding one removes the head, so the
            // size stays at 256.
            while (pendingEvents.size >= 256) {
                pendingEvents.removeFirst()
            }
            pendingEvents.addLast(PendingTrackEvent(eventName, safeInfo))
            pendingEvents.size
        }
        OpLogUtil.d(
            "UserAttributionSDK",
            "归因管理器未就绪，暂存埋点事件: $eventName，当前队列长度=$queueSize"
        )
    }
}
