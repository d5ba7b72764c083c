/*
 * Builds the analytics pipeline: a store from the application context, an EventStorage over it, an
 * UploadManager sending through the given uploader, and the global event parameters, then wraps
 * the upload manager in a BISDKClient. Double-checked locking on the factory hands back the cached
 * client on later calls. It also installs the handler that, on a version upgrade, saves the old
 * app-info snapshot and tags pending events with that snapshot's fingerprint.
 */
package analytics2

import android.content.Context
import com.game.opsdk.analytic.core.config.BISDKConfig
import com.game.opsdk.utils.log.OpLogUtil
import ad.analytics.data.AnalyticsStore
import ad.analytics.data.AppInfoSnapshotSaver
import ad.analytics.data.PendingEventFingerprintTagger
import ad.analytics.events.EventStorage
import ad.analytics.model.GlobalEventParam
import norrelia.UploaderContract
import upload.UploadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 分析 SDK 的工厂类，整个 SDK 的"总装车间"
 * 职责：创建 + 初始化所有组件 → 装配成一个可用的分析系统 → 返回给调用者使用
 * 负责BISDKClient的创建和初始化。
 * */


class BISDKClientFactory {

    /**
     * 创建客户端，只创建一次，缓存起来，缓存复用，保证全局只有 1 个实例，不会重复创建。
     * synchronized高并发下也只初始化一次。
     * */
    fun getOrCreateClient(
        context: Context,
        config: BISDKConfig,
        uploader: UploaderContract
    ): BISDKClient {
        // Lock-free fast path once a client exists; the @Volatile field makes a published client
        // visible to every thread.
        BISDKClient.instance?.let { return it }

        synchronized(this) {
            // 加锁后再次检查，避免重复创建
            BISDKClient.instance?.let { return it }

            OpLogUtil.d("BISDKClient", "开始初始化 BISDKClient（单例模式）")

            // Always use application context
            val appContext = context.applicationContext
            OpLogUtil.d("BISDKClient", "使用 ApplicationContext: ${appContext.javaClass.simpleName}")

            OpLogUtil.d("BISDKClient", "初始化 AnalyticsRepository...")
            // This one repository backs both the event storage and the upgrade handler below, so
            // both read and write the same store.
            val repository = AnalyticsStore.provider.getStore(appContext)
            OpLogUtil.d("BISDKClient", "AnalyticsRepository 初始化完成")

            OpLogUtil.d("BISDKClient", "初始化 StorageManager...")
            // Memory caching on or off, its size, and database retention all come straight from
            // config.
            val storage = EventStorage(
                repository = repository,
                enabled = config.enableMemoryCache,
                maxCacheSize = config.maxMemoryCacheSize,
                databaseRetentionDays = config.databaseRetentionDays
            )
            OpLogUtil.d("BISDKClient", "StorageManager 初始化完成")

            OpLogUtil.d("BISDKClient", "初始化 UploadManager...")
            val uploadManager = UploadManager(
                config = config.uploadConfig,
                transport = uploader,
                storageManager = storage
            )
            OpLogUtil.d("BISDKClient", " UploadManager 初始化完成")

            OpLogUtil.d("BISDKClient", "初始化 GlobalEventParam...")
            // Installed before initialize below so the handler is in place while initialize runs.
            // It ignores its first argument, saves the old snapshot first, then tags pending
            // events with the snapshot's fingerprint and the time passed in, each step on the IO
            // dispatcher.
            GlobalEventParam.getInstance().pendingEventHandler = { _, oldSnapshot, time ->
                OpLogUtil.d("BISDKClient"," [OP-BI] 版本升级，保存旧版本信息")
                withContext(Dispatchers.IO) {
                    AppInfoSnapshotSaver(oldSnapshot, repository).save()
                }
                val fingerprint = oldSnapshot.fingerprint()
                withContext(Dispatchers.IO) {
                    PendingEventFingerprintTagger(repository, fingerprint, time).tag()
                }
            }
            GlobalEventParam.getInstance().initialize(appContext, config.adapterConfig)
            OpLogUtil.d("BISDKClient", "GlobalEventParam 初始化完成")

            OpLogUtil.d("BISDKClient", " 创建 BISDKClient 实例...")
            val client = BISDKClient(config, uploadManager)
            // Set before the instance is published, so whoever sees the instance sees it ready. If
            // any step above throws, neither is set and the next call runs the whole setup again.
            BISDKClient.initialized = true
            BISDKClient.instance = client
            OpLogUtil.d("BISDKClient", " BISDKClient 实例创建成功并设置为单例")

            // Returning inside synchronized releases the lock, so threads waiting on the lock then
            // take the second check above and get this client.
            return client
        }

    }
}
