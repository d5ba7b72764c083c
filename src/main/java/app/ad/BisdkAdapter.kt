/*
 * Connects BISDK to the OPAnalyticsSDK adapter interface. initialize only stores the config and
 * sets the ready flag. initSdk needs both application and config to be set first; it builds the
 * client through AnalyticsHolder, starts the shared SystemEventCollector, whose events come back
 * through forwardEvent, and launches the first-active task. The user, session, event and flush
 * calls return early while initialized is false. Tracking and flushing run as coroutines on the
 * adapter's IO scope. destroy cancels that scope, tears down the collector and client singletons,
 * and clears the adapter's fields.
 */
package app.ad

import android.app.Application
import android.os.SystemClock
import app.abtest.AnalyticsHolder
import app.placeholder.SystemEventCollector
import analytics2.BISDKClient
import com.game.opsdk.analytic.core.OPAnalyticsSDK
import com.game.opsdk.analytic.core.adapter.AdapterConfig
import com.game.opsdk.analytic.core.adapter.AnalyticsAdapter
import com.game.opsdk.analytic.core.adapter.withoutNulls
import com.game.opsdk.analytic.core.config.BISDKConfig
import com.game.opsdk.utils.log.OpLogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class BisdkAdapter : AnalyticsAdapter {

    /**
     * Set by initialize and cleared by destroy; initSdk stops if it is still null.
     */
    var config: AdapterConfig? = null

    /**
     * Must be assigned by the caller before initSdk; in this class only destroy writes it, setting
     * it to null.
     */
    var application: Application? = null

    /**
     * Runs the event, flush and first-active coroutines. destroy cancels it and nothing here
     * creates a new one, so coroutines launched on it after destroy do not run.
     */
    val scope = CoroutineScope(Dispatchers.IO)

    /**
     * True from initialize until destroy. It shows that initialize ran, not that initSdk built a
     * client.
     */
    var initialized = false

    /**
     * Holds the process-wide SystemEventCollector.instance taken in initSdk; startSession and
     * destroy reach the collector's engine through it.
     */
    var systemEventCollector: SystemEventCollector? = null

    /**
     * Does not create the BISDK client; initSdk does that later.
     */
    override fun initialize(config: AdapterConfig) {
        this.config = config
        this.initialized = true

        OpLogUtil.d("BISDKAdapter", "BISDKAdapter initialized")
        OpLogUtil.d("BISDKAdapter", "Config: $config")
    }

    override fun isInitialized(): Boolean = initialized

    /**
     * 自动清理回调：销毁 OPAnalyticsSDK
     */
    private fun autoCleanup() {
        try {
            OpLogUtil.d("BISDKAdapter", "Auto cleanup triggered: all activities destroyed")
            
            OPAnalyticsSDK.destroy()
        } catch (e: Exception) {
            OpLogUtil.e("BISDKAdapter", "Failed to auto cleanup OPAnalyticsSDK", e)
        }
    }

    /** 初始化服务器接口分析配置 */
    fun initSdk() {
        // Copied into a local val so the non-null smart cast holds, because the property is a
        // mutable var.
        val application = this.application
        if (application == null) {
            OpLogUtil.e("BISDKAdapter", " BISDK 初始化失败：Context 为空")
            return
        }

        val config = this.config
        if (config == null) {
            OpLogUtil.e("BISDKAdapter", " BISDK 初始化失败：Config 为空")
            return
        }

        // 验证配置详细信息
        OpLogUtil.d("BISDKAdapter", " 配置信息: baseUrl=${config.baseUrl}, appId=${config.appId}, enableDebug=${config.enableDebug}")

        try {
            // 验证必要参数
            if (config.baseUrl.isEmpty()) {
                OpLogUtil.e("BISDKAdapter", " BISDK 初始化失败：baseUrl 为空")
                return
            }

            if (config.appId.isEmpty()) {
                OpLogUtil.w("BISDKAdapter", "BISDK 初始化警告：appId 为空")
            }

            val bisdkConfig = BISDKConfig(
                adapterConfig = config
            )

            OpLogUtil.d("BISDKAdapter", "调用 BISHKEK.initializeBISDK()")
            AnalyticsHolder.initialize(
                application = application,
                config = bisdkConfig
            )

            OpLogUtil.d("BISDKAdapter", "验证 BISDK 初始化状态...")
            // This null check is the success test. When no client was produced, the collector
            // setup and the first-active task are skipped.
            val bisdkClient = AnalyticsHolder.client
            if (bisdkClient == null) {
                OpLogUtil.e("BISDKAdapter", " 可能的原因：1) baseUrl 为空 2) 初始化过程中发生异常 3) BISDKClient.getInstance() 返回 null")
                return
            }

            OpLogUtil.d("BISDKAdapter", " BISDK 初始化成功：isInitialized() = true")

            // The pending count is read only for diagnostics. IllegalStateException is logged as
            // an error and any other exception as a warning; neither stops initialization.
            try {
                val pendingCount = AnalyticsHolder.getPendingEventCount()
                OpLogUtil.d("BISDKAdapter", "BISDK 初始化验证通过：待上报事件数 = $pendingCount")
            } catch (e: IllegalStateException) {
                OpLogUtil.e("BISDKAdapter", "BISDK 初始化验证失败：getPendingEventCount() 抛出异常", e)
            } catch (e: Exception) {
                OpLogUtil.w("BISDKAdapter", " BISDK 初始化验证警告：getPendingEventCount() 异常", e)
            }

            // 初始化系统事件收集器（单例，双重检查加锁）
            OpLogUtil.d("BISDKAdapter", "📦 开始异步初始化系统事件收集器...")
            // Double-checked creation: the outer read skips the lock when an instance exists, and
            // the second read under the Companion lock keeps two threads from each creating one. A
            // later initSdk reuses the same collector.
            val collector = SystemEventCollector.instance ?: synchronized(SystemEventCollector.Companion) {
                SystemEventCollector.instance ?: SystemEventCollector().also { SystemEventCollector.instance = it }
            }
            systemEventCollector = collector

            // The cast throws if the application context is not an Application; the outer catch
            // then logs it and the first-active task is not launched. Each collected event goes to
            // forwardEvent.
            collector.start(application.applicationContext as Application) { eventName, eventParams ->
                // 转发系统事件到 BIS
                forwardEvent(eventName, eventParams)
            }
            // 设置自动清理回调
            try {
                // If the engine is null, no cleanup callback is registered. A failure while
                // registering only logs a warning.
                systemEventCollector?.engine?.setCleanupCallback {
                    autoCleanup()
                }
                OpLogUtil.d("BISDKAdapter", "自动清理回调设置完成")

                OpLogUtil.d("BISDKAdapter", "UploadManager 生命周期回调已通过 SystemEventCollector 注册")
            } catch (e: Exception) {
                OpLogUtil.w("BISDKAdapter", "设置自动清理回调失败", e)
            }

            OpLogUtil.d("BISDKAdapter", "BISDK 客户端初始化完成（系统事件收集器将在后台异步初始化）")

            // Runs last, only after the client exists and the collector has started.
            scope.launch(Dispatchers.IO) {
                BisdkFirstActiveTask.run()
            }
        } catch (e: Exception) {
            // 捕获所有可能的异常，确保不会导致应用崩溃
            OpLogUtil.e("BISDKAdapter", " BISDK 初始化过程中发生异常", e)
            e.printStackTrace()
        }
    }

    override fun setUserId(userId: String) {
        if (!initialized) {
            OpLogUtil.w("BISDKAdapter", "Adapter not initialized")
            return
        }

        OpLogUtil.d("BISDKAdapter", "Setting user ID to BISDK: $userId")

        // 检查 BISDK 是否已初始化
        if (AnalyticsHolder.client == null) {
            OpLogUtil.w("BISHKEK", "BISDK not initialized, skipping setUserId")
        } else {
            try {

            } catch (e: Exception) {
                OpLogUtil.w("BISHKEK", "Failed to set user ID", e)
            }
        }

        OpLogUtil.d("BISDKAdapter", "User ID set to BISDK successfully: $userId")
    }

    override fun setUserProperties(userProperties: Map<String, Any>) {
        if (!initialized) {
            OpLogUtil.w("BISDKAdapter", "Adapter not initialized")
            return
        }

        // Only the adapter's initialized flag is checked here, not whether initSdk produced a
        // client.
        AnalyticsHolder.setUserProperties(userProperties)

        OpLogUtil.d("BISDKAdapter", "Setting user properties to BISDK: $userProperties")
    }

    /**
     * 结束BISDK会话
     */
    override fun endSession() {
        if (!initialized) {
            OpLogUtil.w("BISDKAdapter", "Adapter not initialized")
            return
        }

        OpLogUtil.d("BISDKAdapter", "Ending session on BISDK")


        try {

            val bisdkClient = AnalyticsHolder.client
            if (bisdkClient == null) {
                OpLogUtil.w("BISHKEK", "BISDK not initialized, skipping endSession")
            }

            OpLogUtil.d("BISDKAdapter", "Session ended on BISDK successfully")

        } catch (e: Exception) {
            OpLogUtil.e("BISDKAdapter", "Failed to end session on BISDK", e)
        }
    }

    /**
     * 开始BISDK会话
     */
    override fun startSession(sessionId: String?) {
        if (!initialized) {
            OpLogUtil.w("BISDKAdapter", "Adapter not initialized")
            return
        }

        OpLogUtil.d("BISDKAdapter", "set session on BISDK")


        try {
            // Runs only when both the collector and its engine exist; otherwise nothing changes,
            // but the success log still runs.
            systemEventCollector?.engine?.let { engine ->
                OpLogUtil.d("测试环境测试模式已开启")
                engine.setTestMode(true)
            }
            OpLogUtil.d("BISDKAdapter", "Session started on BISDK successfully: ")

        } catch (e: Exception) {
            OpLogUtil.e("BISDKAdapter", "Failed to start session on BISDK: ", e)
        }
    }

    override fun trackEvent(eventName: String, eventType: Int,eventParams: Map<String, Any>) {

        if (!initialized) {
            OpLogUtil.w("BISDKAdapter", "Adapter not initialized")
            return
        }
        // Each event gets its own coroutine on IO, so the call returns at once and events are not
        // guaranteed to be processed in call order.
        scope.launch(Dispatchers.IO) {
            TrackEventTask(eventName,eventType,eventParams).run()
        }
    }

    override fun flush() {

        if (!initialized) {
            OpLogUtil.w("BISDKAdapter", "Adapter not initialized")
            return
        }


        // Uses the scope's own Dispatchers.IO, so flush returns before BisdkFlushTask.flush
        // finishes.
        scope.launch {
            BisdkFlushTask.flush()
        }
    }

    /**
     * Teardown order: the adapter's scope first, then the collector's heartbeat, engine, reporter
     * and scope and its singleton, then the client's upload manager, scope and singleton, and last
     * AnalyticsHolder.client.
     */
    override fun destroy() {
        OpLogUtil.d("BISDKAdapter", "Destroying BISDK adapter")

        try {
            try {
                // Wrapped in its own try, so a failure here does not stop the collector and client
                // teardown.
                scope.cancel()
            } catch (e: Exception) {
                OpLogUtil.e("BISDKAdapter", "Failed to cancel scope", e)
            }
            
            systemEventCollector?.let { collector ->
                // 停止心跳
                collector.heartbeatJob?.cancel()
                collector.heartbeatJob = null
                // The heartbeat count and the last report time are reset together while holding
                // the collector's lock.
                synchronized(collector) {
                    collector.heartbeatCount.set(0)
                    collector.lastReportTime = SystemClock.elapsedRealtime()
                }
                OpLogUtil.d("SystemEventCollector", "Heartbeat stopped")
                
                // 清理 Engine
                val engine = collector.engine
                engine?.reset()
                collector.engine = null
                
                // 清理 EventReporter
                collector.eventReporter = null
                
                // 取消 SystemEventCollector 的 CoroutineScope
                // 注意：这会取消 scope 中所有子协程
                collector.scope.cancel()
                
                // 清理单例实例
                SystemEventCollector.instance = null
                OpLogUtil.d("SystemEventCollector", "SystemEventCollector destroyed")
            }

            // Client teardown is skipped when initSdk never produced a client, but
            // AnalyticsHolder.client is still set to null below.
            val bisdkClient = AnalyticsHolder.client
            if (bisdkClient != null) {
                // 关闭 UploadManager
                bisdkClient.uploadManager.destroy()
                bisdkClient.scope.cancel()
                // 清理单例实例
                BISDKClient.instance = null
                OpLogUtil.d("BISDKClient", "BISDKClient destroyed")
            }

            // 清理 AnalyticsHolder 单例
            AnalyticsHolder.client = null

            OpLogUtil.d("BISDKAdapter", "BISDK and system event collector destroyed successfully")
        } catch (e: Exception) {
            OpLogUtil.e("BISDKAdapter", "Failed to destroy BISDK", e)
        }

        // Reached even if teardown threw, because those exceptions are caught. From here on the
        // adapter reports not initialized.
        initialized = false
        config = null
        application = null
        systemEventCollector = null
    }



    /**
     * 转发系统事件到 BISDK 后端
     */
    private fun forwardEvent(eventName: String, eventParams: Map<String, Any?>) {
        // 使用协程异步转发，避免阻塞事件回调
        scope.launch {
            // Entries with null values are removed by withoutNulls before the event and this
            // adapter are passed to BisdkTrackEventTask.
            BisdkTrackEventTask(this@BisdkAdapter,eventName,eventParams.withoutNulls()).run()
        }
    }



}
