/*
 * Tracks app sessions for analytics from activity lifecycle events. A started/stopped counter
 * decides when the app enters foreground or background, and a weak activity stack decides when
 * every activity is gone. The recorded background time decides whether a return starts a new
 * session. Session start, cold start, hot start, first screen and engagement events get
 * install_source and attribution_id added, go to the callback given to initialize, and are skipped
 * while AnalyticsHolder.client is null. initialize must run before lifecycle events are handled,
 * and reset unregisters everything and drops the singleton.
 */
package ad.core

import android.app.Activity
import android.app.Application

import com.game.opsdk.user.UserAnalyticsSDK
import com.game.opsdk.utils.OpSPUtils
import com.game.opsdk.utils.log.OpLogUtil

import ad.analytics.model.GlobalEventParam
import app.abtest.AnalyticsHolder

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * 会话管理器
 * 负责生成和管理整个APP的SessionId，以及会话开始、启动和首次创建界面等事件的上报。
 *
 */
class SessionManager private constructor() {

    /**
     * Receives each event name with its parameter map; it is null before initialize and after
     * reset, and then the ?.invoke calls drop events without notice.
     */
    private var eventCallback: ((String, Map<String, Any>?) -> Unit)? = null
    private var backgroundCallback: (() -> Unit)? = null
    private var foregroundCallback: (() -> Unit)? = null
    private var cleanupCallback: (() -> Unit)? = null
    private var registeredApplication: Application? = null
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    // 是否在所有 Activity 销毁后执行自动清理回调
    @Volatile
    private var cleanupEnabled: Boolean = false
    
    /**
     * Null until the first foreground and again after reset; replaced on each new session.
     */
    var sessionId: String? = null
        private set
    
    var sessionStartTime: Long = 0L
    /**
     * Wall-clock time of the last recorded background entry, where 0 means none yet. It is not
     * cleared on return, so every later foreground counts as a hot start.
     */
    private var backgroundTime: Long = 0L
    
    /**
     * Number of activities between onStart and onStop; the 0 to 1 edge is foreground entry and the
     * 1 to 0 edge is background entry.
     */
    private val foregroundActivityCount = AtomicInteger(0)
    /** 当前 Activity 栈（WeakReference 防止内存泄漏）。 */
    private val activityStack = CopyOnWriteArrayList<WeakReference<Activity>>()
    /**
     * coldStart stays true until the first app_start attempt, and appStartTracked makes that
     * attempt happen at most once per instance.
     */
    private val coldStart = AtomicBoolean(true)
    private val appStartTracked = AtomicBoolean(false)

    private val prefs = OpSPUtils.getInstance()

    
    /**
     * Total sessions, seeded from prefs in initialize and written back on each new session and on
     * reset.
     */
    val sessionCount = AtomicLong(0)

    val engagementTotal = AtomicLong()

    private var testMode: Boolean = false
    
    /**
     * Stores the callbacks and loads the stored session count first, so the next increment
     * continues from it, then registers the lifecycle callbacks. Only activity events after
     * registration reach this manager.
     */
    fun initialize(
        application: Application,
        eventCallback: (String, Map<String, Any>?) -> Unit,
        onBackground: (() -> Unit)?,
        onForeground: (() -> Unit)?
    ) {
        this.eventCallback = eventCallback
        this.backgroundCallback = onBackground
        this.foregroundCallback = onForeground
        
        loadSessionCount()
        
        val callbacks = SessionLifecycleCallbacks(this)
        registeredApplication = application
        lifecycleCallbacks = callbacks
        application.registerActivityLifecycleCallbacks(
            callbacks
        )
        
        OpLogUtil.d(TAG, "SessionManager initialized")
    }

    /**
     * Regenerates session ID when background timeout is exceeded.
     */
    fun handleAppForeground() {
        val currentTime = System.currentTimeMillis()

        // A first foreground always opens a session; later ones open a new session only when a
        // background was recorded and lasted at least the timeout.
        if (sessionId == null) {
            startNewSession()
        } else if (backgroundTime > 0) {
            val backgroundDuration = currentTime - backgroundTime
            // The timeout is 3 × 60 × 1000 = 180000 ms in test mode, else 1800000 ms. For example,
            // a 20-minute (1200000 ms) absence keeps the session normally but starts a new one in
            // test mode.
            val timeoutMs = if (testMode) 3 * 60 * 1000L else 30 * 60 * 1000L
            OpLogUtil.d("测试环境测试模式是否开启 isTestMode ： $testMode")
            if (backgroundDuration >= timeoutMs) {
                OpLogUtil.d(TAG, "Background timeout exceeded: ${backgroundDuration}ms")
                startNewSession()
            }
        }
        //app_hot_start
        OpLogUtil.d(TAG, "应用进入前台")
        // Runs after the session decision, so a hot start after a timeout follows the new
        // session_start event.
        if (backgroundTime > 0) {
            handleAppEngagement()
        }
        // 前台回调
        foregroundCallback?.invoke()
        //app_start
        if (coldStart.get() && !appStartTracked.getAndSet(true)) {
            // Reached only on the first foreground of this instance. startNewSession ran above
            // while coldStart was still true, so that first session_start carries
            // is_cold_start=true. coldStart is cleared afterwards even if trackAppStart skipped
            // for a missing client, so app_start is not retried.
            OpLogUtil.d(" trackAppStart")
            trackAppStart()
            coldStart.set(false)
        }
    }

    /**
     * 从后台回到前台时上报热启动事件 (app_hot_start)。
     *
     */
    private fun handleAppEngagement() {
        // Sends the hot start event only while the analytics client is set. attribution_id is
        // fetched lazily, cached in GlobalEventParam and falls back to an empty string.
        if (!isSdkInitialized()) {
            OpLogUtil.w(TAG, "BISDK not initialized, skipping app engagement event")
            return
        }
        if (!isSdkInitialized()) {
            OpLogUtil.w(TAG, "BISDK not initialized, skipping app hot start event")
            return
        }

        // Add common parameters (install_source and attribution_id)
        val installSource = GlobalEventParam.getInstance().installSource
        val globalParam = GlobalEventParam.getInstance()
        if (globalParam.attributionId.isNullOrEmpty()) {
            globalParam.attributionId = UserAnalyticsSDK.getAttributionID()
        }
        val params = mutableMapOf<String, Any>(
            "install_source" to installSource,
            "attribution_id" to (globalParam.attributionId ?: "")
        )
        // 上报热启动事件
        eventCallback?.invoke(EVENT_APP_HOT_START, params)
        OpLogUtil.d(TAG, "已上报热启动事件: $EVENT_APP_HOT_START")
    }

    /**
     * Activity resumed - 将该 Activity 移到栈顶
     */
    fun handleActivityResumed(activity: Activity) {
        // Removing any existing reference before adding moves this activity to the end, so each
        // activity appears once and the last resumed one is last.
        activityStack.removeAll { it.get() == activity }//确保不会添加重复的
        activityStack.add(WeakReference(activity))
        // 清除 last_alive_resume_time 记录
        prefs.remove("last_alive_resume_time")
    }

    /**
     * 当 Activity 进入前台时调用此方法。
     */
    fun handleActivityStarted(activity: Activity) {
        // Same move-to-end as on resume. The counter is read before incrementing, so count == 0
        // means this is the first started activity.
        activityStack.removeAll { it.get() == activity }
        activityStack.add(WeakReference(activity))
        val count = foregroundActivityCount.getAndIncrement()
        OpLogUtil.d(
            TAG,
            "Activity started: ${activity.javaClass.simpleName}, foregroundActivityCount: ${count + 1}, stack size: ${activityStack.size}"
        )
        // 第一个 Activity 启动，视为APP进入前台
        if (count == 0) {
            OpLogUtil.d(TAG, "App entered foreground (first activity started)")
            handleAppForeground()
        }
    }

    /**
     * 当 Activity 停止时调用此方法.
     * 最后一个前台 Activity 停止时视为APP进入后台。
     */
    fun handleActivityStopped(activity: Activity) {
        // getAndDecrement returns the old value, so subtracting 1 gives the new count; for
        // example, 1 becomes 0 when the last started activity stops.
        val count = foregroundActivityCount.getAndDecrement() - 1
        OpLogUtil.d(
            TAG,
            "Activity stopped: ${activity.javaClass.simpleName}, foregroundActivityCount: $count, stack size: ${activityStack.size}"
        )

        if (count == 0) {
            OpLogUtil.d(TAG, "App entered background (last activity stopped)")
            val currentTime = System.currentTimeMillis()
            // With no analytics client, backgroundTime keeps its previous value and the background
            // callback is not called.
            if (!isSdkInitialized()) {
                OpLogUtil.w(TAG, "BISDK not initialized, skipping app background handling")
                return
            }
            OpLogUtil.d(TAG, "应用进入后台")
            backgroundTime = currentTime
            backgroundCallback?.invoke()
            OpLogUtil.d(TAG, "App went to background")
        }

        // protection:foregroundActivityCount can't be <0
        if (count < 0) {
            OpLogUtil.w(TAG, "Activity count became negative, resetting to 0")
            foregroundActivityCount.set(0)
        }
    }

    /**
     * 当 Activity 已销毁时调用此方法，自动移除引用
     */
    fun handleActivityDestroyed(activity: Activity) {
        // The destroyed activity is removed first, then any references already cleared by garbage
        // collection, so an empty stack means no live tracked activity remains.
        activityStack.removeAll { it.get() == activity }
        OpLogUtil.d(
            TAG,
            "Activity destroyed: ${activity.javaClass.simpleName}, stack size: ${activityStack.size}, foregroundActivityCount: ${foregroundActivityCount.get()}"
        )
        activityStack.removeAll { it.get() == null }

        // 检查是否需要自动清理
        if (activityStack.isEmpty()) {
            val currentCount = foregroundActivityCount.get()

            //  双重检查：activityStack为空且foregroundActivityCount==0，才进行自动清理
            //
            //  重要说明：
            //  - foregroundActivityCount 表示当前进程内前台 Activity 的数量（只统计当前进程，不包括背景）
            //  - 当切换到背景播放时，Activity 会进入 STOPPED 状态，foregroundActivityCount 会减少
            //  - 因此，仅依赖 foregroundActivityCount==0 无法判断 Activity 是真的销毁还是进入背景
            //  - 但通过 activityStack 引用检测可以区分：
            //    * 切换到背景：Activity 实例还在内存中，activityStack 不会被清空
            //    * 真的退出游戏：Activity 被销毁，activityStack 会被清空
            //
            //  因此，只有当 activityStack 为空（所有 Activity 实例都被销毁）且前台计数为 0 时，
            //  才说明 APP 真的退出了，此时才进行自动清理。

            // 未设置清理回调时 cleanupEnabled 为 false，不自动清理
            if (cleanupEnabled && currentCount == 0 && !activity.isChangingConfigurations) {
                // Cleanup needs three things: a callback set through setCleanupCallback, no
                // started activity, and a destroy that is not part of a configuration change such
                // as rotation, where the activity is recreated at once. Exceptions from the
                // callback are logged, not rethrown.
                OpLogUtil.d(TAG, "All activities destroyed, triggering auto cleanup")
                try {
                    cleanupCallback?.invoke()
                } catch (e: Exception) {
                    OpLogUtil.e(
                        TAG,
                        "Failed to execute auto cleanup callback",
                        e
                    )

                }
            } else {
                val reason = when {

                    // Any other failed condition, such as cleanup being disabled or a
                    // configuration change, is logged as an unknown reason.
                    currentCount > 0 -> "foregroundActivityCount=$currentCount (Activity may be starting)"
                    else -> "unknown reason"
                }
                OpLogUtil.d(TAG, "Skipping auto cleanup: $reason")
            }
        } else {
            OpLogUtil.d(
                TAG,
                "Skipping auto cleanup: activityStack is not empty (size=${activityStack.size})"
            )
        }
    }

    /**
     * 初始化会话计数。
     */
    private fun loadSessionCount() {
        // Reads the stored count with 0 as the default, so a first install starts at 0 and its
        // first session becomes #1.
        val count = prefs.getLong("session_count", 0L)
        sessionCount.set(count)
        OpLogUtil.d(TAG, "Session count loaded from SP: $count")
    }

    /**
     * Only changes the background timeout used by handleAppForeground; reset turns it off again.
     */
    fun setTestMode(isTest: Boolean) {
        testMode = isTest
    }

    /**
     * 保存会话计数。
     */
    private fun saveSessionCount(count: Long) {
        prefs.putLong("session_count", count)
        OpLogUtil.d(TAG, "Session count saved to SP: $count")
    }

    /**
     * 当 Activity 创建时调用此方法。
     */
    fun handleActivityCreated(activity: Activity) {

        // Added without removing an earlier entry; handleActivityStarted and handleActivityResumed
        // later collapse it to a single entry.
        activityStack.add(WeakReference(activity))
        OpLogUtil.d(
            TAG,
            "Activity created: ${activity.javaClass.simpleName}, stack size: ${activityStack.size}"
        )

        // 检查是否已经跟踪过（幂等性检查）
        val isTracked = prefs.getBoolean("first_screen_create_tracked", false)
        // The flag lives in prefs rather than in a field, so reset does not clear it and the event
        // is sent at most once while that stored flag exists.
        if (!isTracked) {
            val firstScrTrigger = prefs.getBoolean("first_screen_create_tracked", false)
            if (firstScrTrigger) {
                OpLogUtil.d(TAG, "First screen create already tracked, skipping")
                return
            }

            // 检查 SDK 是否已初始化
            if (!isSdkInitialized()) {
                // Without a client the flag is still set, so the first-screen event is given up
                // rather than sent on a later creation.
                OpLogUtil.w(TAG, "BISDK not initialized, skipping first screen create event")
                // 即使 SDK 未初始化，也标记为已跟踪，避免重复尝试
                prefs.putBoolean("first_screen_create_tracked", true)
                return
            }

            val params = mapOf<String, Any>(
                "screen_name" to activity.javaClass.simpleName,
                "is_first_create" to true
            )

            // 添加全局参数
            val installSource = GlobalEventParam.getInstance().installSource
            val globalParam = GlobalEventParam.getInstance()
            if (globalParam.attributionId.isNullOrEmpty()) {
                globalParam.attributionId = UserAnalyticsSDK.getAttributionID()
            }
            // Common keys go in first, and putAll then adds screen_name and is_first_create, so a
            // key present in both would take its value from params. The flag is written before the
            // callback, so a throwing or missing callback still counts as tracked.
            val finalParams = mutableMapOf<String, Any>(
                "install_source" to installSource,
                "attribution_id" to (globalParam.attributionId ?: "")
            )
            finalParams.putAll(params)

            // 标记为已跟踪（在发送事件前标记，确保幂等性）
            prefs.putBoolean("first_screen_create_tracked", true)

            // 发送事件
            eventCallback?.invoke(EVENT_FIRST_SCR_CREATE, finalParams)
        }
    }

    /**
     * 跟踪 APP 会话开始（打开）。
     */
    private fun trackSessionStart() {
        if (!isSdkInitialized()) {
            OpLogUtil.w(TAG, "BISDK not initialized, skipping session start event")
            return
        }

        // is_cold_start reflects coldStart at call time. It is true only for the session opened on
        // the first foreground and false for sessions opened after a background timeout.
        val params: Map<String, Any> = mapOf("is_cold_start" to coldStart.get())

        val installSource = GlobalEventParam.getInstance().installSource
        val globalParam = GlobalEventParam.getInstance()
        if (globalParam.attributionId.isNullOrEmpty()) {
            globalParam.attributionId = UserAnalyticsSDK.getAttributionID()
        }
        val finalParams = mutableMapOf<String, Any>(
            "install_source" to installSource,
            "attribution_id" to (globalParam.attributionId ?: "")
        )
        finalParams.putAll(params)

        eventCallback?.invoke(EVENT_SESSION_START, finalParams)
        OpLogUtil.d(TAG, "Tracked session start: $sessionId")
    }

    /**
     * 跟踪 APP 启动事件。
     * 此事件应仅在冷启动时触发一次。
     */
    private fun trackAppStart() {
        // Guards direct calls; when called from handleAppForeground, coldStart is still true here.
        if (!coldStart.get()) {
            OpLogUtil.w(TAG, "trackAppStart called but not cold start, skipping")
            return
        }
        if (!isSdkInitialized()) {
            OpLogUtil.w(TAG, "BISDK not initialized, skipping app start event")
            return
        }
        OpLogUtil.d(TAG, "Tracking 事件：$EVENT_APP_START")

        // Add common parameters (install_source and attribution_id)
        val installSource = GlobalEventParam.getInstance().installSource
        val globalParam = GlobalEventParam.getInstance()
        if (globalParam.attributionId.isNullOrEmpty()) {
            globalParam.attributionId = UserAnalyticsSDK.getAttributionID()
        }
        val params = mutableMapOf<String, Any>(
            "install_source" to installSource,
            "attribution_id" to (globalParam.attributionId ?: "")
        )

        // Use both callback and UserAnalyticsSDK for reliability
        eventCallback?.invoke(EVENT_APP_START, params)
        // The same map is sent both through the manager's callback and directly to
        // UserAnalyticsSDK.
        UserAnalyticsSDK.trackEvent(EVENT_APP_START, params)
    }


    /**
     * 上报app_engagement 的毫秒值
     */
    fun trackEngagement(elapsedMs: Long) {
        if (!isSdkInitialized()) {
            OpLogUtil.w(TAG, "BISDK not initialized, skipping app engagement event")
            return
        }

        OpLogUtil.d(" 上报的毫秒值  : $elapsedMs")
        // Non-positive durations send nothing; for example, 0 or -5 ms is only logged.
        if (elapsedMs > 0) {
            val params: Map<String, Any> = mapOf("engagement_ms" to elapsedMs)
            val installSource = GlobalEventParam.getInstance().installSource
            val globalParam = GlobalEventParam.getInstance()
            if (globalParam.attributionId.isNullOrEmpty()) {
                globalParam.attributionId = UserAnalyticsSDK.getAttributionID()
            }
            val finalParams = mutableMapOf<String, Any>(
                "install_source" to installSource,
                "attribution_id" to (globalParam.attributionId ?: "")
            )
            finalParams.putAll(params)

            eventCallback?.invoke(EVENT_APP_ENGAGEMENT, finalParams)
            OpLogUtil.d(TAG, "Tracked app engagement: ${elapsedMs}ms")
        }
    }

    /**
     * 配置在所有 Activity 销毁时执行的自动清理回调。
     */
    fun setCleanupCallback(callback: (() -> Unit)?) {
        cleanupCallback = callback
        // Enabling happens even when callback is null, in which case the cleanup calls nothing.
        cleanupEnabled = true
        OpLogUtil.d(TAG, "Auto cleanup callback set, enabled: true")
    }



    /**
     * 销毁 SessionManager 并清理所有资源。
     */
    fun reset() {

        // 保存会话计数
        saveSessionCount(sessionCount.get())

        // 清理成员变量
        eventCallback = null
        backgroundCallback = null
        foregroundCallback = null
        cleanupCallback = null
        // Unregisters from the same Application it registered on, so no lifecycle events reach
        // this instance after reset.
        lifecycleCallbacks?.let { registeredApplication?.unregisterActivityLifecycleCallbacks(it) }
        lifecycleCallbacks = null
        registeredApplication = null
        cleanupEnabled = false
        sessionId = null
        sessionStartTime = 0L
        backgroundTime = 0L
        engagementTotal.set(0L)
        foregroundActivityCount.set(0)
        activityStack.clear()

        // Dropping the singleton makes the next getInstance create a new manager, which reads the
        // saved session count in its initialize. coldStart and appStartTracked are not reset on
        // this object.
        instance = null
        testMode = false


        OpLogUtil.d(TAG, "SessionManager destroyed, session count saved: ${sessionCount.get()}")
    }

    /**
     * Increments and saves the count before creating the id, then sets the start time, zeros
     * engagementTotal and reports session_start. For example, a stored count of 4 gives session
     * #5, saved as 5.
     */
    private fun startNewSession() {
        // 增加会话计数并保存
        saveSessionCount(sessionCount.incrementAndGet())

        sessionId = generateSessionId()
        sessionStartTime = System.currentTimeMillis()
        engagementTotal.set(0L)

        OpLogUtil.d(TAG, "生成新的会话ID: $sessionId (session ses_num: #${sessionCount.get()}), stack size: ${activityStack.size}")

        trackSessionStart()
    }

    /**
     * The SDK counts as initialised when AnalyticsHolder.client is non-null; any exception while
     * reading it is treated as not initialised.
     */
    private fun isSdkInitialized(): Boolean {
        return try {
            AnalyticsHolder.client != null
        } catch (e: Exception) {
            OpLogUtil.w(TAG, "Failed to check BISDK initialization status", e)
            false
        }
    }

    companion object {
        private const val TAG = "SessionManager"

        // ==================== Analytics Event Names ====================
        private const val EVENT_APP_START = "snail_sys_app_start"  // 冷启动APP
        private const val EVENT_SESSION_START = "snail_sys_session_start"  // 新会话开始
        private const val EVENT_FIRST_SCR_CREATE = "snail_sys_first_scr_create"  // 首次创建界面


        private const val EVENT_APP_HOT_START = "snail_sys_app_hot_start"    // APP 从后台切换到前台


        private const val EVENT_APP_ENGAGEMENT = "snail_sys_app_engagement"           // App 使用时长（毫秒）

        @Volatile
        private var instance: SessionManager? = null

        /**
         * The format is sess_<epoch millis>_<n>, where n runs from 0 to 999 because Math.random()
         * is always below 1.
         */
        fun generateSessionId(): String {
            return "sess_${System.currentTimeMillis()}_${(Math.random() * 1000).toInt()}"
        }

        fun getInstance(): SessionManager {
            // 双重检查锁定模式确保线程安全
            return instance ?: synchronized(this) {
                instance ?: SessionManager().also { instance = it }
            }
        }

    }
}
