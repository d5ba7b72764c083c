/*
 * Buffers analytics events and uploads them in batches. addEvent stores each event through
 * storageManager and adds its ID to an in-memory main queue, then either leaves the decision to
 * the timer and the thresholds in triggerCheck or, for the force-upload names, starts a drain
 * session at once. A drain session calls collectBatch repeatedly; each batch is filled from the
 * main queue, then the storage memory cache, then the database, and uploadBatch sends it through
 * transport, one bundle per app_info fingerprint. While a session runs, new events go to a staging
 * queue and to parkedEventIds, and they are merged back into the main queue when the session ends.
 * drainMutex serializes batch assembly with that merge, and timerMutex guards the single timer
 * job.
 */
package upload

import norrelia.UploadFailure
import norrelia.UploadResult
import norrelia.UploadSuccess
import norrelia.UploaderContract
import ad.analytics.data.AnalyticsStore
import ad.analytics.data.AppInfoSnapshotLoader
import ad.analytics.events.EventStorage
import ad.analytics.events.StorageStats
import ad.analytics.model.AnalyticsEventRecord
import ad.analytics.model.EventStatus
import ad.analytics.model.GlobalEventParam
import ad.analytics.model.EventBundleFactory
import com.game.opsdk.analytic.core.config.UploadConfig
import com.game.opsdk.analytic.core.model.EventBundle
import com.game.opsdk.utils.log.OpLogUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 上报管理器
 */
class UploadManager(
    private val config: UploadConfig,
    private val transport: UploaderContract,
    val storageManager: EventStorage,
) {

    /**
     * Created on first use and cancelled by destroy. The SupervisorJob keeps one failing child
     * (recovery, timer, retry follow-ups) from cancelling the others. The lazy value is not
     * recreated after destroy.
     */
    val scope: CoroutineScope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    // ─── 主队列 ───
    private val mainQueue = RevenueStore()

    // ─── 暂存队列 ───
    private val stagingQueue = RevenueStore()

    // drain 期间暂存的事件 ID，组批拉取时排除
    private val parkedEventIds = ConcurrentHashMap.newKeySet<String>()

    // drain 会话标志
    private val draining = AtomicBoolean(false)

    // 是否正在单批上报中
    private val uploading = MutableStateFlow(false)

    // 定时器任务
    private var timerJob: Job? = null

    // 记录最后一次上报成功或失败
    private val lastResult = AtomicReference<Boolean?>(null)

    // 组批锁
    private val drainMutex = Mutex()

    // 定时器锁
    private val timerMutex = Mutex()

    // 触发检查用的起始时间
    private val lastFlushMs = AtomicLong(System.currentTimeMillis())

    // 待处理事件数量
    private val pendingCount = AtomicLong(0L)

    // 恢复协程是否已投递（首次 addEvent 时延迟投递）
    @Volatile
    private var recoveryScheduled = false

    // ===== 前后台状态（前台才允许触发上报/开启定时器；后台只存储事件） =====
    @Volatile
    private var foreground: Boolean = true

    /**
     * Setting this only flips the flag; it starts and stops nothing. A timer that is already
     * running keeps ticking in the background, but each tick's triggerCheck returns early until
     * the flag is true again.
     */
    var isForeground: Boolean
        get() = foreground
        set(value) { foreground = value }

    // 用于保证恢复协程只投递一次
    private val recoveryLock = Any()

    /**
     * 获取当前队列/标志状态的描述
     */
    private fun describeState(): String =
        "队列=${mainQueue.entries.size}, 暂存=${stagingQueue.entries.size}, drain中=${draining.get()}, 上报中=${uploading.value}, 上次结果=${lastResult.get()}"

    /**
     * 组批并上报一批事件
     */
    suspend fun collectBatch() {
        // Assembles and sends at most one batch. Holding drainMutex keeps this from overlapping
        // another collectBatch or the staging merge at the end of a drain session. The return
        // inside withLock leaves the whole method and still releases the lock. The uploading flag
        // set here is cleared on every exit: by the empty-batch branch, by the catch below, or by
        // the finally in uploadBatch.
        drainMutex.withLock {
            if (uploading.value) {
                OpLogUtil.d("UploadManager", "[collect] 跳过 单批上报已在进行中 ${describeState()}")
                return
            }
            uploading.value = true
            try {
                OpLogUtil.d("UploadManager", "[collect] 开始组批 目标条数=${config.batchConfig.batchSize} ${describeState()}")
                val orderedEvents: MutableList<AnalyticsEventRecord> = mutableListOf<AnalyticsEventRecord>()
                val targetBatchSize: Int = config.batchConfig.batchSize
                // Holds the IDs already in this batch, so the same event is not taken twice across
                // the three sources; the same set is later used to unpark those IDs.
                var seenIds: MutableSet<String> = mutableSetOf<String>()

                // --- 阶段1：从主队列获取 ---
                val fromMain: Int = minOf(targetBatchSize, mainQueue.entries.size)
                // Makes min(batchSize, entries.size) attempts, each removing the event from
                // entries. With batchSize 50 and 30 entries it makes 30 attempts. The inner loop
                // discards polled IDs whose entry is already gone, because removeFromMainQueue
                // drops entries but leaves their IDs in pendingQueue, so fewer than 30 events may
                // be taken.
                OpLogUtil.d("UploadManager", "[collect] 从主队列获取取 $fromMain 条")
                repeat(fromMain) {
                    var ev: AnalyticsEventRecord? = null
                    while (mainQueue.pendingQueue.isNotEmpty()) {
                        val id: String = mainQueue.pendingQueue.poll() ?: break
                        ev = mainQueue.entries.remove(id)
                        if (ev != null) break
                    }
                    if (ev != null && ev.eventId !in seenIds) {
                        orderedEvents.add(ev)
                        seenIds.add(ev.eventId)
                    }
                }

                // --- 阶段2：内存缓存 ---
                if (orderedEvents.size < targetBatchSize) {
                    // Asks the storage memory cache for the shortfall, excluding this batch's IDs
                    // and the parked IDs that are still waiting in staging. Each result is checked
                    // again against seenIds and the batch size before it is merged.
                    val stillNeed: Int = targetBatchSize - orderedEvents.size
                    val before: Int = orderedEvents.size
                    val exclude: Set<String> = if (parkedEventIds.isEmpty()) seenIds
                    else seenIds + parkedEventIds
                    val fromCache: List<AnalyticsEventRecord> = storageManager.drainEvents(stillNeed, exclude)
                    var merged = 0
                    for (ev in fromCache) {
                        if (ev.eventId !in seenIds && orderedEvents.size < targetBatchSize) {
                            orderedEvents.add(ev)
                            seenIds.add(ev.eventId)
                            merged++
                        }
                    }
                    OpLogUtil.d("UploadManager", "[collect] 内存缓存 取出=${fromCache.size} 并入本批=$merged 本批合计=${orderedEvents.size} 取缓存前=$before")
                }

                // --- 阶段3：数据库（内存队列+缓存都不够时才访问DB） ---
                if (orderedEvents.size < targetBatchSize) {
                    // Runs only if the queue and the cache left a gap. For example, batchSize 50
                    // with 30 events from the queue and 12 from the cache asks the database for 8.
                    // isFallbackMode is true only when the last upload had no failing group. The
                    // returned rows are added without a further seenIds check, relying on exclude.
                    val stillNeed: Int = targetBatchSize - orderedEvents.size
                    val isFallbackMode: Boolean = lastResult.get() == true
                    val exclude: Set<String> = if (parkedEventIds.isEmpty()) seenIds
                    else seenIds + parkedEventIds
                    val fromDb: List<AnalyticsEventRecord> = withContext(Dispatchers.IO) {
                        storageManager.loadPendingEvents(exclude, isFallbackMode, stillNeed)
                    }
                    orderedEvents.addAll(fromDb)
                    fromDb.forEach { seenIds.add(it.eventId) }
                    val retryCount: Int = fromDb.count { it.uploadStatus == EventStatus.RETRYING }
                    val failCount: Int = fromDb.count { it.uploadStatus == EventStatus.FAILED }
                    val overRetry: Int = fromDb.count { it.retryCount >= it.maxRetries }
                    OpLogUtil.d("UploadManager", "[collect] 数据库 还需=$stillNeed 拉取=${fromDb.size} 可重试状态=${retryCount + failCount} 已达最大重试=$overRetry 优先拉超次=$isFallbackMode")
                }
                OpLogUtil.d("UploadManager", "[collect] 组批汇总 条数=${orderedEvents.size}")
                // Nothing to send. The flag is cleared here because uploadBatch, which normally
                // clears it, is not called.
                if (orderedEvents.isEmpty()) {
                    OpLogUtil.d("UploadManager", "[collect] 无事件可上报, ${describeState()}")
                    uploading.value = false
                    return@withLock
                }
                // Events in this batch may also be sitting in staging. Unparking them and removing
                // their staging entries keeps mergeStagingQueue from putting already-sent events
                // back into the main queue.
                removeParkedEvents(seenIds)
                val bundleId: String = IdGenerator.generateBundleId()
                uploadBatch(orderedEvents, bundleId)
            } catch (e: Exception) {
                OpLogUtil.e("UploadManager", "批量上报过程中发生异常", e)
                uploading.value = false
            }
        }
    }

    // drain 会话：多轮组批上报直到积压清空
    private suspend fun drainRounds() {
        // 后台不启动多轮上报
        if (!foreground) {
            OpLogUtil.d("UploadManager", "[drain] 应用在后台，不启动多轮组批上报")
            return
        }
        // Allows one drain session at a time. A second caller returns at once instead of waiting.
        if (!draining.compareAndSet(false, true)) {
            OpLogUtil.d("UploadManager", "[drain] 已在进行中，忽略重复触发, ${describeState()}")
            return
        }
        OpLogUtil.d("UploadManager", "[drain] 会话开始 最大轮次=50 ${describeState()}")
        try {
            var round = 1
            var hasMore: Boolean = hasBacklog()
            OpLogUtil.d("UploadManager", "[drain] 轮次=$round/50 仍有积压=$hasMore ${describeState()}")
            // Each round sends one batch and then checks the backlog again. The loop ends when
            // nothing is left, when the last upload failed and no upload is in progress, or after
            // 50 rounds. For example, a backlog that needs three full batches ends in round 3 with
            // hasBacklog false.
            while (true) {
                if (!hasMore) {
                    OpLogUtil.d("UploadManager", "[drain] 无积压，正常结束于轮次=$round")
                    break
                }
                collectBatch()

                hasMore = hasBacklog()
                OpLogUtil.d("UploadManager", "[drain] 轮次=$round 上报后仍有积压=$hasMore 上次结果=${lastResult.get()} ${describeState()}")
                if (!hasMore) {
                    OpLogUtil.d("UploadManager", "[drain] 已清空，结束于轮次=$round")
                    break
                }
                // 本轮失败且不在上报中 -> 退出，等待下次调度
                if (lastResult.get() == false && !uploading.value) {
                    OpLogUtil.w("UploadManager", "[drain] 本轮失败，退出多轮上报等待下次调度 轮次=$round")
                    break
                }
                if (round >= 50) {
                    OpLogUtil.w("UploadManager", "[drain] 达到最大轮次=50 强制结束")
                    break
                }
                round++
                hasMore = hasBacklog()
                OpLogUtil.d("UploadManager", "[drain] 轮次=$round/50 仍有积压=$hasMore ${describeState()}")
            }
        } finally {
            // Cleared before the merge, so events added from this point go straight to the main
            // queue through routeEvent rather than to staging.
            draining.set(false)
            OpLogUtil.d("UploadManager", "[drain] 会话结束 drain进行中=${draining.get()}")
            // 将暂存队列的事件合并回主队列
            drainMutex.withLock {
                // Runs under drainMutex so the merge cannot interleave with a collectBatch that is
                // still reading the staging and parked state.
                mergeStagingQueue()
            }
        }
    }

    // 是否有积压(队列中+数据库中，排除暂存队列)
    private suspend fun hasBacklog(): Boolean {
        // Any ID left in the main pendingQueue counts as backlog. For the database, parked IDs are
        // discounted because batch assembly excludes them: with 12 pending rows and 12 parked IDs,
        // this returns false.
        if (mainQueue.pendingQueue.isNotEmpty()) return true
        val stats: StorageStats = withContext(Dispatchers.IO) {
            storageManager.loadStats()
        }
        val inDb: Int = stats.pendingEventsInDatabase
        return inDb > 0 && inDb > parkedEventIds.size
    }

    /**
     * 添加事件：落库后按 drain 状态写入暂存队列或主队列，并视情况触发上报。
     * 首次调用时投递恢复协程。
     */
    suspend fun addEvent(event: AnalyticsEventRecord) {
        // Double-checked with the volatile flag under recoveryLock, so concurrent first calls
        // launch recoverEvents only once. Recovery runs in scope and does not delay this call.
        if (!recoveryScheduled) {
            synchronized(recoveryLock) {
                if (!recoveryScheduled) {
                    // 投递恢复协程
                    scope.launch {
                        recoverEvents()
                    }
                    recoveryScheduled = true
                    OpLogUtil.d("UploadManager", "[recovery] 延迟恢复标记=true（恢复协程已投递）")
                }
            }
        }
        // Stored before any queue is touched, so the event stays in storage even when a queue is
        // at its 8000 cap and skips it.
        storageManager.storeEvent(event)
        pendingCount.incrementAndGet()
        OpLogUtil.d("UploadManager", "[addEvent] 落库 事件名=${event.event.eventName} id=${event.eventId}")
        // During a drain the event bypasses the main queue. It is staged (at most 8000 entries; on
        // a duplicate ID the first copy is kept) and its ID is parked, so batch assembly skips it
        // until mergeStagingQueue runs. When staging is full, the ID is not parked.
        if (draining.get()) {
            // drain 进行中 -> 写入暂存队列
            if (stagingQueue.entries.size < 8000) {
                if (!stagingQueue.entries.containsKey(event.eventId)) {
                    stagingQueue.entries[event.eventId] = event
                    stagingQueue.pendingQueue.offer(event.eventId)
                }
                parkedEventIds.add(event.eventId)
                OpLogUtil.d("UploadManager", "[addEvent] drain进行中 → 写入暂存队列 id=${event.eventId} 暂存条数=${stagingQueue.entries.size}")
            } else {
                OpLogUtil.w("UploadManager", "[addEvent] drain暂存已达上限=8000，跳过入队 id=${event.eventId}（仅DB）")
            }
            ensureTimer()
            return
        }
        // Queued even in the background, so the event is ready once the app returns to the
        // foreground.
        routeEvent(event)
        // 后台：事件已入队，但不启动定时器也不触发上报
        if (!foreground) {
            OpLogUtil.d("UploadManager", "[addEvent] 应用在后台，仅落库与入队，不触发上报 事件名=${event.event.eventName}")
            return
        }
        ensureTimer()
        // Force-upload names start a drain session directly. This skips triggerCheck's enabled,
        // initialization and threshold checks; drainRounds still requires the foreground.
        val isForceUploadEvent: Boolean = event.event.eventName in forceUploadEvents
        if (isForceUploadEvent) {
            OpLogUtil.d("UploadManager", "[addEvent] 强制上报类事件: ${event.event.eventName}，触发多轮组批上报")
            drainRounds()
        } else {
            triggerCheck()
        }
    }

    /**
     * 触发检查是否需要上报
     */
    suspend fun triggerCheck() {
        // A drain starts only if uploads are enabled, the global params report both initialized
        // and attributionReceived, no session or batch is running, and the app is in the
        // foreground.
        if (!config.batchConfig.enabled || !GlobalEventParam.getInstance().let { it.initialized && it.attributionReceived }) {
            OpLogUtil.d("UploadManager", "[triggerCheck] 跳过 开关=${config.batchConfig.enabled} 全局参数已初始化=${GlobalEventParam.getInstance().let { it.initialized && it.attributionReceived }}")
            return
        }
        if (draining.get()) {
            OpLogUtil.d("UploadManager", "[triggerCheck] 跳过 drain多轮会话进行中")
            return
        }
        if (uploading.value) {
            OpLogUtil.d("UploadManager", "[triggerCheck] 跳过 单批上报进行中")
            return
        }
        // 后台不再触发上报
        if (!foreground) {
            OpLogUtil.d("UploadManager", "[triggerCheck] 应用在后台，跳过触发上报")
            return
        }
        val now = System.currentTimeMillis()
        val intervalElapsed: Long = now - lastFlushMs.get()
        val queueSize: Int = mainQueue.entries.size
        val batchSizeThreshold: Int = config.batchConfig.batchSize
        val intervalThreshold: Long = config.batchConfig.flushIntervalMs
        // Either threshold fires a drain. With batchSize 50, 50 queued entries trigger at once;
        // otherwise a drain starts once flushIntervalMs has elapsed. lastFlushMs starts at
        // construction time and is reset here, so the interval counts from the last trigger, not
        // from the last upload.
        if (queueSize >= batchSizeThreshold || intervalElapsed >= intervalThreshold) {
            OpLogUtil.d("UploadManager", "[triggerCheck] → 触发多轮组批上报")
            lastFlushMs.set(now)
            drainRounds()
        }
    }

    /**
     * 按 app_info 指纹分组上报一批事件
     */
    private suspend fun uploadBatch(events: List<AnalyticsEventRecord>, bundleId: String) {
        if (events.isEmpty()) {
            OpLogUtil.d("UploadManager", "[upload] 内部上报收到空列表，重置上报中标记")
            uploading.value = false
            return
        }
        // 按事件封存的 app_info 指纹分组，每组分别构建 Bundle 上报
        val groups: LinkedHashMap<String, MutableList<AnalyticsEventRecord>> = LinkedHashMap()
        // LinkedHashMap keeps the groups in the order their first event appears. Events without a
        // fingerprint share the __current__ key, which loads the snapshot with a null fingerprint.
        // For example, fingerprints a, null, a give two groups: events 1 and 3, then event 2.
        for (event in events) {
            val key: String = event.appInfoFingerprint ?: "__current__"
            groups.getOrPut(key) { mutableListOf<AnalyticsEventRecord>() }.add(event)
        }
        if (groups.size > 1) {
            OpLogUtil.d("UploadManager", "[OP-BI]  [upload] 检测到 ${groups.size} 种 app_info 指纹，拆分为多 Bundle 上报")
        }
        try {
            var anySuccess = false
            var anyFailure = false
            val handledIds: MutableSet<String> = mutableSetOf()
            try {
                for ((key, groupEvents) in groups) {
                    val targetFingerprint: String? = if (key == "__current__") null else key
                    // 加载该指纹对应的 app_info 快照
                    val repo: AnalyticsStore = storageManager.repository
                    val appInfoSnapshot: Map<String, Any?>? = withContext(Dispatchers.IO) {
                        AppInfoSnapshotLoader(targetFingerprint, repo).load()
                    }
                    // 每个 Bundle 需要唯一ID；全部同指纹用原 bundleId，含混合指纹时追加分组键后缀区分
                    val chunkBundleId: String = if (groups.size == 1) bundleId else "${bundleId}_${key.hashCode()}"
                    val batchPayload: EventBundle = EventBundleFactory.buildEventBundle(groupEvents, chunkBundleId, appInfoSnapshot)
                    // The transport call runs on the Main dispatcher, while the snapshot load and
                    // the status writes use IO.
                    val uploadResult: UploadResult = withContext(Dispatchers.Main) {
                        transport.upload(batchPayload)
                    }
                    when (uploadResult) {
                        is UploadSuccess -> {
                            onUploadSuccess(groupEvents)
                            anySuccess = true
                        }

                        is UploadFailure -> {
                            OpLogUtil.w("UploadManager", "[upload] 失败(传输错误) 包ID=$chunkBundleId 指纹=$key 原因=${uploadResult.reason}")
                            onUploadFailure(groupEvents, uploadResult.reason)
                            anyFailure = true
                        }
                    }
                    // A group's IDs are recorded only after its result is handled. If a later
                    // group throws, the catch below fails just the events that were not yet
                    // handled.
                    handledIds.addAll(groupEvents.map { it.eventId })
                }
                // lastResult becomes true only when every group succeeded, and false if any group
                // failed. drainRounds reads it to stop early, and collectBatch reads it to choose
                // isFallbackMode.
                if (anySuccess && !anyFailure) lastResult.set(true)
                else if (anyFailure) lastResult.set(false)
            } catch (e: Exception) {
                OpLogUtil.e("UploadManager", "[upload] 异常 包ID=$bundleId 条数=${events.size}", e)
                lastResult.set(false)
                onUploadFailure(events.filter { it.eventId !in handledIds }, e.message ?: "未知错误")
            }
        } finally {
            // Always clears uploading, even after an exception, so triggerCheck and later
            // collectBatch calls are not blocked.
            uploading.value = false
            OpLogUtil.d("UploadManager", "[upload] 结束本轮网络请求 上报中=${uploading.value} ${describeState()}")
        }
    }

    /**
     * 处理上报成功后的状态更新与清队列
     */
    private suspend fun onUploadSuccess(batch: List<AnalyticsEventRecord>) {
        // Marks the batch SUCCESS in the database and drops it from the memory cache and from any
        // remaining main-queue entries. It then resets pendingCount to 0, regardless of other
        // pending events. Exceptions are logged and swallowed, so uploadBatch still counts the
        // group as a success.
        try {
            val ids: List<String> = batch.map { it.eventId }
            OpLogUtil.d("UploadManager", "[success] 清理开始 条数=${batch.size} 明细= \n ${batch.joinToString { "${it.event.eventName}:${it.eventId}\n" }}")
            val batchIds: Set<String> = ids.toSet()
            withContext(Dispatchers.IO) {
                storageManager.updateStatus(EventStatus.SUCCESS, ids)
            }
            for (id in ids) {
                storageManager.memoryCache.remove(id)
            }
            removeFromMainQueue(mainQueue, batchIds)
            pendingCount.set(0L)
            OpLogUtil.d("UploadManager", "[success] 完成状态更新与清队列 条数=${batch.size} ${describeState()}")
        } catch (e: Exception) {
            OpLogUtil.e("UploadManager", "[success] 处理上传成功流程异常", e)
        }
    }

    /**
     * 处理上报失败：可重试事件回到主队列，其余标记为终态失败
     */
    private suspend fun onUploadFailure(batch: List<AnalyticsEventRecord>, reason: String) {
        val retryEvents: MutableList<AnalyticsEventRecord> = mutableListOf()
        val finalFailed: MutableList<AnalyticsEventRecord> = mutableListOf()
        OpLogUtil.w("UploadManager", "[failure] 本批失败 条数=${batch.size} 原因=$reason")
        for (event in batch) {
            // An event is retried only if retryCount is below maxRetries and its status is FAILED
            // or RETRYING. An event with retryCount 3 and maxRetries 3, or in any other status,
            // goes to finalFailed. Retried copies return to the main queue as RETRYING, subject to
            // the 8000 cap.
            if (event.retryCount < event.maxRetries && event.uploadStatus in listOf(EventStatus.FAILED, EventStatus.RETRYING)) {
                val retried: AnalyticsEventRecord = event.withStatus(EventStatus.RETRYING)
                retryEvents.add(retried)
                routeEvent(retried)
                OpLogUtil.d("UploadManager", "[failure] 可重试入主队列 事件名=${retried.event.eventName} id=${retried.eventId} 重试次数=${retried.retryCount}")
            } else {
                finalFailed.add(event.withStatus(EventStatus.FAILED))
            }
        }
        if (retryEvents.isNotEmpty()) {
            val retryCounts: Map<String, Int> = retryEvents.associate { it.eventId to it.retryCount }
            withContext(Dispatchers.IO) {
                // The database rows of retried events go back to PENDING, using the retry count
                // each retried record carries.
                storageManager.updateStatusWithRetryCount(EventStatus.PENDING, retryCounts)
            }
            // Launched separately, so this failure path, which runs inside collectBatch, does not
            // wait on timerMutex.
            scope.launch {
                // 可重试事件已回到主队列，确保定时器运行
                ensureTimer()
            }
        }
        if (finalFailed.isNotEmpty()) {
            val failedIds: List<String> = finalFailed.map { it.eventId }
            withContext(Dispatchers.IO) {
                storageManager.updateStatus(EventStatus.FAILED, failedIds)
            }

            // The FAILED status write above is awaited; the cache removal is launched without
            // waiting for it.
            scope.launch {
                // 终态失败事件不再保留在内存缓存
                for (event in finalFailed) {
                    storageManager.memoryCache.remove(event.eventId)
                }
            }
        }
        OpLogUtil.e("UploadManager", "[failure] 汇总 可重试条数=${retryEvents.size} 终态失败条数=${finalFailed.size} 本批条数=${batch.size}")
    }

    /**
     * 将事件加入主队列（达到上限时仅保留在 DB）
     * @param event 事件
     */
    private fun routeEvent(event: AnalyticsEventRecord) {
        // The 8000 cap counts entries, not pendingQueue IDs. An event whose ID already has an
        // entry is left as it is, so a retried copy never replaces a queued one.
        if (mainQueue.entries.size >= 8000) {
            OpLogUtil.w("UploadManager", "[route] 队列已达上限=8000，跳过入队 id=${event.eventId}（仅DB）")
            return
        }
        val isNew: Boolean = if (!mainQueue.entries.containsKey(event.eventId)) {
            mainQueue.entries[event.eventId] = event
            mainQueue.pendingQueue.offer(event.eventId)
            true
        } else false
        OpLogUtil.d("UploadManager", "[route] 入队成功=$isNew id=${event.eventId} 事件名=${event.event.eventName} 队列长度=${mainQueue.entries.size}")
    }

    /**
     * Moves staged events into the main queue in arrival order, skipping IDs whose entries
     * removeParkedEvents already removed because they were sent. Clearing parkedEventIds
     * afterwards makes those IDs available to cache and database assembly again.
     */
    private fun mergeStagingQueue() {
        var merged = 0
        while (stagingQueue.pendingQueue.isNotEmpty()) {
            var ev: AnalyticsEventRecord? = null
            while (stagingQueue.pendingQueue.isNotEmpty()) {
                val id: String = stagingQueue.pendingQueue.poll() ?: break
                ev = stagingQueue.entries.remove(id)
                if (ev != null) break
            }
            if (ev != null) {
                routeEvent(ev)
                merged++
            }
        }
        parkedEventIds.clear()
        if (merged > 0) OpLogUtil.d("UploadManager", "[drain] 收尾合并暂存回主队列: $merged 条 ${describeState()}")
    }

    /**
     * Removes the batch IDs from the parked set and from staging entries only. The IDs stay in
     * staging's pendingQueue, where mergeStagingQueue skips them.
     */
    private fun removeParkedEvents(eventIds: Set<String>) {
        if (eventIds.isNotEmpty()) {
            for (id in eventIds) parkedEventIds.remove(id)
            var removed = 0
            for (id in eventIds) {
                if (stagingQueue.entries.remove(id) != null) removed++
            }
            if (removed > 0) OpLogUtil.d("UploadManager", "[collect] 暂存与本批 id 重复，已摘除 条数=$removed ${describeState()}")
        }
    }

    /**
     * Keeps at most one timer: an active job is left running, and nothing starts in the
     * background. timerMutex makes the check and the assignment in startTimer a single step.
     */
    suspend fun ensureTimer() {
        timerMutex.withLock {
            if (timerJob?.isActive == true) return
            if (!foreground) {
                OpLogUtil.d("UploadManager", "[sched] 应用在后台，跳过启动定时器")
                return
            }
            startTimer()
        }
    }

    private fun startTimer() {
        if (!foreground) {
            OpLogUtil.d("UploadManager", "[sched] 应用在后台，跳过启动定时器")
            return
        }
        // Each tick waits flushIntervalMs. If hasPendingEvents finds nothing, the timer stops
        // itself; otherwise the tick runs triggerCheck. A later ensureTimer call starts a new job.
        timerJob = scope.launch {
            // 定时检查：无待处理事件时停止定时器，否则触发上报检查
            while (isActive) {
                delay(config.batchConfig.flushIntervalMs)
                if (!hasPendingEvents()) {
                    stopTimer()
                    break
                }
                triggerCheck()
            }
        }
        OpLogUtil.d("UploadManager", "[sched] 定时器已启动（前台）")
    }

    /**
     * Also called from inside the timer job, which then breaks out of its loop. The lock keeps
     * this from racing with ensureTimer.
     */
    suspend fun stopTimer() {
        timerMutex.withLock {
            timerJob?.cancel()
            timerJob = null
            OpLogUtil.d("UploadManager", "[sched] 定时器已停止")
        }
    }

    /**
     * 是否有待处理事件（内存队列、数据库或计数）
     */
    suspend fun hasPendingEvents(): Boolean {
        // A broader test than hasBacklog: staging counts, parked rows are not discounted, and
        // pendingCount covers events added since the last successful upload or since recovery set
        // it.
        if (mainQueue.pendingQueue.isNotEmpty() || stagingQueue.pendingQueue.isNotEmpty()) return true
        val stats: StorageStats = withContext(Dispatchers.IO) {
            storageManager.loadStats()
        }
        return stats.pendingEventsInDatabase > 0 || pendingCount.get() > 0
    }

    /**
     * Clears both queues and the parked IDs and cancels the scope, which stops launched work such
     * as recovery and the timer. It takes neither drainMutex nor timerMutex.
     */
    fun destroy() {
        timerJob?.cancel()
        timerJob = null
        draining.set(false)
        mainQueue.entries.clear()
        mainQueue.pendingQueue.clear()
        stagingQueue.entries.clear()
        stagingQueue.pendingQueue.clear()
        parkedEventIds.clear()
        // 取消协程作用域，异常忽略并继续清理
        try {
            scope.cancel()
        } catch (ignored: Exception) {
        }
        // 清理 storage 的内存缓存
        storageManager.memoryCache.clear()
        OpLogUtil.d("StorageManager", "Destroyed storage manager, memory cache cleared")
        OpLogUtil.d("UploadManager", "[destroy] 已销毁，资源已清理")
    }

    /**
     * 恢复协程：从数据库恢复待上报事件到内存队列，由首次 addEvent 投递。
     */
    private suspend fun recoverEvents() {
        // Purges expired events first, then loads up to 150 pending events, with no exclusions and
        // isFallbackMode false, into the main queue. pendingCount is overwritten with the
        // recovered count, replacing increments from any addEvent calls made before recovery ran.
        // A failure is only logged and recovery never runs again, because recoveryScheduled stays
        // true.
        try {
            // 恢复前先清理过期事件
            withContext(Dispatchers.IO) {
                storageManager.cleanupExpiredEvents()
            }
            OpLogUtil.d("UploadManager", "[recover] 恢复前已清理过期事件")
            val recovered: List<AnalyticsEventRecord> = withContext(Dispatchers.IO) {
                storageManager.loadPendingEvents(emptySet(), false, 150)
            }
            for (event in recovered) routeEvent(event)
            OpLogUtil.d("UploadManager", "[recover] 从数据库恢复 ${recovered.size} 条到内存队列")
            pendingCount.set(recovered.size.toLong())
            // Only a non-empty recovery with uploads enabled starts the timer and runs an
            // immediate threshold check.
            if (recovered.isNotEmpty() && config.batchConfig.enabled) {
                ensureTimer()
                triggerCheck()
            }
        } catch (e: Exception) {
            OpLogUtil.e("UploadManager", "[recover] 恢复待上报事件失败", e)
        }
    }

    /**
     * forceUploadEvents lists the event names that addEvent passes straight to drainRounds without
     * waiting for the timer or the batch threshold.
     */
    companion object {
        // 强制上报事件：入队后立即触发多轮组批上报，而不等待定时器/批量阈值
        val forceUploadEvents = setOf(
            "snail_ad_show_callback_received",
            "snail_sys_app_hot_start",
        )

        // 按 ID 从主队列移除事件
        private fun removeFromMainQueue(queue: RevenueStore, eventIds: Set<String>) {
            // Returns early when pendingQueue is empty, even if entries remain. It removes
            // matching entries only and never touches pendingQueue, so the stale IDs it leaves are
            // skipped by the collect and merge loops.
            if (eventIds.isEmpty() || queue.pendingQueue.isEmpty()) return
            val affectedCount = eventIds.count { queue.entries.remove(it) != null }
            if (affectedCount > 0) OpLogUtil.d("UploadManager", "[主队列] 按ID移除成功条数=$affectedCount")
        }
    }
}
