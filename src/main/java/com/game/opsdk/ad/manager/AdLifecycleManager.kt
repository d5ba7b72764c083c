/*
 * Tracks the app's activities through one ActivityLifecycleCallbacks object registered by
 * initialize. Start and stop counts become foreground and background callbacks, and an emptied
 * list of activities becomes an auto-cleanup callback. activityStack holds weak references, and
 * start and resume move an activity to its end, so currentActivity and getAllActivities read it in
 * most-recent order after pruning cleared references. An activity whose simple class name is
 * MainActivity is also kept in mainActivity and fires onMainActivityResumedCallback on each
 * resume. Setters may swap callbacks at any time, since each is read when its event fires; destroy
 * unregisters the listener and resets the state so initialize can run again.
 */
package com.game.opsdk.ad.manager

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.game.opsdk.utils.log.OpLogUtil
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 广告生命周期管理器
 * 监听App的前后台切换，并在所有Activity销毁时执行自动清理
 */
object AdLifecycleManager {
    /**
     * Weak references let finished activities be garbage collected, and CopyOnWriteArrayList lets
     * readers iterate over a snapshot while the lifecycle callbacks remove and append entries.
     */
    private val activityStack = CopyOnWriteArrayList<WeakReference<Activity>>()

    /**
     * Counts activities that have started but not yet stopped, so 0 means the app is in the
     * background; only onActivityStarted and onActivityStopped change it.
     */
    private var activityCount = 0

    private var backgroundCallback: (() -> Unit)? = null

    private var foregroundCallback: (() -> Unit)? = null

    /**
     * Makes a second initialize return early instead of registering a second listener; destroy
     * resets it.
     */
    @Volatile
    private var initialized = false

    private var registeredApplication: Application? = null

    /**
     * Kept together with registeredApplication so destroy can unregister the exact listener
     * instance that initialize registered.
     */
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    // 主Activity弱引用
    var mainActivity: WeakReference<Activity>? = null

    // MainActivity resumed 回调（每次resumed时回调）
    var onMainActivityResumedCallback: (() -> Unit)? = null

    // 所有Activity销毁时的回调（用于自动清理）
    private var autoCleanupCallback: (() -> Unit)? = null

    // 自动清理是否启用
    @Volatile
    private var autoCleanupEnabled = false

    /**
     * 设置自动清理回调
     * 当所有Activity都销毁时，会自动调用此回调进行清理
     *
     * @param callback 清理回调
     * @param enabled 是否启用自动清理
     */
    fun setAutoCleanupCallback(callback: (() -> Unit)?, enabled: Boolean = true) {
        // The callback is stored even when enabled is false, and the cleanup runs only when
        // enabled is true and the callback is non-null.
        autoCleanupCallback = callback
        autoCleanupEnabled = enabled
        OpLogUtil.d("OPAdLog", "Auto cleanup callback set, enabled: $enabled")
    }

    /**
     * 初始化生命周期管理器
     * 应该在Application中调用
     */
    fun initialize(application: Application) {
        // An early return here keeps the first Application's registration, even if a different
        // Application is passed later.
        if (initialized) {
            OpLogUtil.w("OPAdLog", "AdLifecycleManager already initialized")
            return
        }

        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Appended without a duplicate check because creation happens once per instance;
                // later start and resume events move the entry to the end.
                activityStack.add(WeakReference(activity))
                OpLogUtil.d("OPAdLog", "Activity created: ${activity.javaClass.simpleName}, stack size: ${activityStack.size}")
                
                // 检测MainActivity创建
                if (activity.javaClass.simpleName == "MainActivity") {
                    OpLogUtil.d("OPAdLog", "MainActivity created")
                    mainActivity = WeakReference(activity)
                }
            }

            override fun onActivityStarted(activity: Activity) {
                // 确保Activity在栈中
                activityStack.removeAll { it.get() == activity }
                activityStack.add(WeakReference(activity))
                
                activityCount++
                OpLogUtil.d("OPAdLog", "Activity started: ${activity.javaClass.simpleName}, activityCount: $activityCount")
                
                // 如果从0变为1，说明从后台切换到前台
                if (activityCount == 1) {
                    OpLogUtil.d("OPAdLog", "App entered foreground (first activity started)")
                    foregroundCallback?.invoke()
                }
            }

            override fun onActivityResumed(activity: Activity) {
                // Every exception in this block is caught either way; isLicenseCheckException only
                // picks between a warning and an error log.
                try {
                    // 更新栈中的Activity
                    activityStack.removeAll { it.get() == activity }
                    activityStack.add(WeakReference(activity))
                    
                    // 每次MainActivity resumed时回调
                    if (activity.javaClass.simpleName == "MainActivity") {
                        onMainActivityResumedCallback?.invoke()
                    }
                } catch (e: Exception) {
                    // 捕获所有可能的异常，包括 LicenseCheckException
                    // LicenseCheckException 可能包含在不同的异常类型中，需要检查类名
                    if (isLicenseCheckException(e)) {
                        OpLogUtil.w("OPAdLog", "onActivityResumed 外层捕获到许可证检查异常（已忽略）", e)
                    } else {
                        OpLogUtil.e("OPAdLog", "onActivityResumed 处理异常", e)
                    }
                }
            }

            override fun onActivityPaused(activity: Activity) {
                // 这里不触发后台回调
                // 真正的后台切换由 onActivityStopped 中的 activityCount == 0 触发
            }

            override fun onActivityStopped(activity: Activity) {
                activityCount--
                OpLogUtil.d("OPAdLog", "Activity stopped: ${activity.javaClass.simpleName}, activityCount: $activityCount")
                
                // 如果从1变为0，说明应用进入后台
                if (activityCount == 0) {
                    OpLogUtil.d("OPAdLog", "App entered background (last activity stopped)")
                    backgroundCallback?.invoke()
                }
                
                // 确保 activityCount 不会变成负数
                if (activityCount < 0) {
                    OpLogUtil.w("OPAdLog", "Activity count became negative, resetting to 0")
                    activityCount = 0
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
                activityStack.removeAll { it.get() == activity }
                OpLogUtil.d("OPAdLog", "Activity destroyed: ${activity.javaClass.simpleName}, stack size: ${activityStack.size}")
                
                // 清除main activity引用
                if (activity.javaClass.simpleName == "MainActivity") {
                    OpLogUtil.d("OPAdLog", "MainActivity destroyed")
                    mainActivity = null
                }

                // 检查所有Activity是否都已销毁
                activityStack.removeAll { it.get() == null }
                // Fires on every destroy that leaves the list empty while enabled, unless the
                // activity is only being recreated; it does not look at activityCount.
                if (activityStack.isEmpty() && autoCleanupEnabled && !activity.isChangingConfigurations) {
                    OpLogUtil.d("OPAdLog", "All activities destroyed, triggering auto cleanup")
                    autoCleanupCallback?.invoke()
                }
            }
        }
        application.registerActivityLifecycleCallbacks(callbacks)
        registeredApplication = application
        lifecycleCallbacks = callbacks
        
        // Set only after registration succeeds, so isInitialized reports true only once the
        // listener is in place.
        initialized = true
        OpLogUtil.d("OPAdLog", "AdLifecycleManager initialized")
    }

    fun isInitialized(): Boolean = initialized

    /**
     * 设置后台回调
     */
    fun setBackgroundCallback(callback: (() -> Unit)?) {
        backgroundCallback = callback
        OpLogUtil.d("OPAdLog", "Background callback set")
    }

    /**
     * 设置前台回调
     */
    fun setForegroundCallback(callback: (() -> Unit)?) {
        foregroundCallback = callback
        OpLogUtil.d("OPAdLog", "Foreground callback set")
    }

    /**
     * 获取当前栈顶的Activity
     */
    val currentActivity: Activity? get() {
        // mainActivity wins whenever its referent is still reachable, without the finishing and
        // destroyed checks applied to the list entries.
        val main = mainActivity?.get()
        if (main != null) return main
        // reversed() walks a copy from the most recently started or resumed entry.
        for (ref in activityStack.reversed()) {
            val a = ref.get()
            if (a != null && !a.isFinishing && !a.isDestroyed) return a
        }
        // Cleared references are pruned only on this path, when no usable activity was found.
        activityStack.removeAll { it.get() == null }
        return null
    }

    /**
     * 获取所有有效的Activity
     */
    fun getAllActivities(): List<Activity> {
        // Pruning first means the returned list holds only live references, in start and resume
        // order.
        activityStack.removeAll { it.get() == null }
        return activityStack.mapNotNull { it.get() }
    }

    /**
     * 销毁管理器
     */
    fun destroy() {
        // Background and foreground callbacks and mainActivity are left in place; the registered
        // lifecycle callbacks are unregistered.
        lifecycleCallbacks?.let { registeredApplication?.unregisterActivityLifecycleCallbacks(it) }
        lifecycleCallbacks = null
        registeredApplication = null
        activityStack.clear()
        onMainActivityResumedCallback = null
        autoCleanupCallback = null
        autoCleanupEnabled = false
        // Resetting this flag lets a later initialize register a fresh listener.
        initialized = false
        OpLogUtil.d("OPAdLog", "AdLifecycleManager destroyed")
    }

    /**
     * Checks the class name, then the message, then the cause chain through recursion, then each
     * stack frame's class name, and returns true at the first listed substring it finds. For
     * example, an IllegalStateException whose cause's class name contains "LicenseCheck" matches
     * through the recursive call.
     */
    private fun isLicenseCheckException(e: Throwable?): Boolean {
        if (e == null) return false
        val className = e.javaClass.name
        if (className.contains("LicenseCheckException", ignoreCase = true) ||
            className.contains("LicenseCheck", ignoreCase = true) ||
            className.contains("pairip", ignoreCase = true)) {
            return true
        }
        val message = e.message
        if (message != null && (message.contains("Licensing service unexpectedly disconnected", ignoreCase = true) ||
            message.contains("LicenseCheck", ignoreCase = true) ||
            message.contains("pairip", ignoreCase = true))) {
            return true
        }
        if (isLicenseCheckException(e.cause)) {
            return true
        }
        for (trace in e.stackTrace) {
            val traceClassName = trace.className
            if (traceClassName.contains("LicenseCheck", ignoreCase = true) ||
                traceClassName.contains("pairip", ignoreCase = true)) {
                return true
            }
        }
        return false
    }
}
