/*
 * Turns an event name, source type and parameter map into a pending upload record and queues it on
 * the UploadManager from a background coroutine. Each event is stamped with the current session
 * snapshot, an incremented engagement counter and the AB test tags read from AbParameterBridge at
 * tracking time. The companion holds the shared instance and the initialized flag, both written by
 * the factory; trackEvent drops events until that flag is true. flush asks the upload manager to
 * collect a batch right away.
 */
package analytics2

import com.game.opsdk.analytic.core.config.BISDKConfig
import com.game.opsdk.analytic.core.model.AnalyticsEvent
import com.game.opsdk.analytic.core.model.EventProperty
import com.game.opsdk.core.contract.AbParameterBridge
import com.game.opsdk.utils.log.OpLogUtil
import ad.analytics.model.AnalyticsEventRecord
import ad.analytics.model.EventPriority
import ad.analytics.model.EventStatus
import ad.core.SessionManager
import ad.core.SessionSnapshot
import upload.UploadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * BISDK 客户端
 * 主要负责事件的追踪和上传
 * 由工厂创建保证单例
 * */
class BISDKClient (

    /**BISDK配置**/
    private val config: BISDKConfig,

    /* 上传管理器
    负责事件上传逻辑*/
    val uploadManager: UploadManager
){
    /*专用IO协程作用域：
    使用SupervisorJob确保单个协程失败不影响其他协程
    运行在IO线程池，适合网络和IO操作*/
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        /*单例实例：
        @Volatile
        确保多线程可见性
        可空类型，初始为null*/
        @Volatile
        @JvmField
        var instance: BISDKClient? = null

        /*初始化标志：
        跟踪SDK是否已完成初始化
        防止未初始化前的操作*/
        @Volatile
        @JvmField
        var initialized: Boolean = false

        /*工厂实例：
        用于创建BISDKClient实例*/
        @JvmField
        val factory = BISDKClientFactory()
    }


    fun trackEvent(
        eventName: String,
        eventType: Int,
        eventParams: Map<String, Any>,
    ) {

        // Events tracked before the factory finishes are logged and discarded, not queued for
        // later.
        if (!initialized) {
            OpLogUtil.w("BISDKClient", " not initialized, skipping event: $eventName")
            return
        }

        // The copy gives the record its own map, so later adds or removes on the caller's map
        // don't reach the queued event.
        val safeParams = mutableMapOf<String, Any>().apply {
            putAll(eventParams)
        }

        val sessionManager = SessionManager.getInstance()
        // When no session id exists yet, every session field of the event property stays null.
        val sessionInfo = sessionManager.sessionId?.let { sessionId ->
            SessionSnapshot(
                sessionId = sessionId,
                sessionCount = sessionManager.sessionCount.get().toString(),
                engagementIndex = sessionManager.engagementTotal.get().toInt(),
                startTime = sessionManager.sessionStartTime
            )
        }
        // Advanced once per accepted event even without a session; for example, a total of 4 gives
        // this event sesEventNum "5".
        val engagementIndex = sessionManager.engagementTotal.incrementAndGet().toInt()

        // AB tags are read on each call, so an event carries the groups in force when it was
        // tracked, not when it is uploaded.
        val abTestGroup = AbParameterBridge.abTestGroup
        val userAbtest = AbParameterBridge.userAbtest
        val adTestGroup = AbParameterBridge.adTestGroup
        val abtestGroupId = AbParameterBridge.abtestGroupId
        val abtestAllTag = AbParameterBridge.abtestAllTag

        val eventProperty = EventProperty(
            sesId = sessionInfo?.sessionId,
            sesNum = sessionInfo?.sessionCount,
            sesEventNum = engagementIndex.toString(),
            abtestDyeingTag = abTestGroup,
            userAbtest = userAbtest,
            adtestTag = adTestGroup,
            abtestGroupId = abtestGroupId,
            abtestAllTag = abtestAllTag,
            limitedTrack = "false",
            sesStartTimestamp = sessionInfo?.startTime
        )

        // An empty name throws IllegalArgumentException to the caller instead of being logged like
        // the other failures.
        require(eventName.isNotEmpty()) { "Event name is required" }

        // The timestamp is taken on the calling thread before the hop to IO, so it reflects
        // tracking time rather than queueing time.
        val analyticsEvent = AnalyticsEvent(
            eventName = eventName,
            src = eventType,
            eventTimestamp = System.currentTimeMillis(),
            eventParams = safeParams.toMap(),
            eventProperty = eventProperty
        )

        // New records start PENDING with zero retries; the retry ceiling comes from the batch
        // upload config.
        val analyticsEventRecord = AnalyticsEventRecord(
            eventId = analyticsEvent.eventId,
            event = analyticsEvent,
            null,
            priority = EventPriority.NORMAL,
            uploadStatus = EventStatus.PENDING,
            retryCount = 0,
            maxRetries = config.uploadConfig.batchConfig.maxRetries,
            createdAt = System.currentTimeMillis(),
            null
        )

        // Queuing runs on the supervisor scope, so trackEvent returns at once and a failing
        // addEvent doesn't cancel other launches; IllegalStateException is logged as a warning,
        // anything else as an error.
        scope.launch(Dispatchers.IO) {
            try {
                uploadManager.addEvent(analyticsEventRecord)
            } catch (e: IllegalStateException) {
                OpLogUtil.w("BISDKClient", "BISDK not initialized, skipping event: $eventName", e)
            } catch (e: Exception) {
                OpLogUtil.e("BISDKClient", "Failed to add event: $eventName", e)
            }
        }
    }

    /** 立即组批上报一批事件。 */
    suspend fun flush() = uploadManager.collectBatch()
}
