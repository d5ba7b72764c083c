/*
 * Schedules repeating ad requests on the main-thread Handler, one per ad unit and type key, and
 * pauses or restores them as the app moves between background and foreground. scheduleAutoRequest
 * puts a self-reposting Runnable into scheduledTasks and records its parameters in savedTaskInfos.
 * pauseAllTasks drops every Runnable but keeps savedTaskInfos, and resumeAllTasks replays those
 * records through scheduleAutoRequest. Each Runnable checks the volatile isForeground flag and
 * whether its key is still in scheduledTasks, both before it requests and before it re-posts
 * itself. Pause and resume only happen once initializeLifecycleAware has registered the callbacks,
 * and until then isForeground stays true.
 */
package com.game.opsdk.ad.dispatcher

import android.os.Handler
import android.os.Looper
import com.game.opsdk.ad.core.AdType
import com.game.opsdk.ad.manager.AdLifecycleManager
import com.game.opsdk.ad.model.OPAdData
import com.game.opsdk.utils.log.OpLogUtil
import java.util.concurrent.ConcurrentHashMap

/**
 * 广告自动请求调度器（生命周期感知）
 *
 * 职责：
 *  1. 管理基于 reqAutoT（秒）的周期性自动请求任务。
 *  2. 监听应用前后台切换（AdLifecycleManager）：
 *     - 应用进入后台时：暂停所有定时请求任务，避免无效请求
 *     - 应用回到前台时：恢复之前的定时请求任务
 *
 * 策略：
 *  - 当 reqAutoT > 0 时，按配置的秒数间隔触发自动请求
 *  - 同一广告已存在定时任务时跳过创建，避免重复调度
 *  - 应用进入后台时立即停止所有定时任务，节省资源
 *  - 应用回到前台时自动恢复之前配置的定时任务
 *
 * 注意：
 *  - 详细日志统一使用标记 "OPAdLoadReload" 以便排查
 */
object AdAutoRequestScheduler {

    /**
     * Holds only Runnables that are posted or running; removing a key is what stops a running
     * Runnable from re-posting itself.
     */
    private val scheduledTasks = ConcurrentHashMap<String, Runnable>()
    private val mainHandler = Handler(Looper.getMainLooper())

    // 应用状态
    @Volatile
    private var isForeground = true

    // 保存定时任务的参数，用于恢复
    data class TaskInfo(
        val adData: OPAdData,
        val adType: AdType,
        val reqAutoT: Int,
        val onAutoRequest: (OPAdData, AdType) -> Unit
    )

    /**
     * Parameters of every scheduled or deferred task, kept across background pauses and removed
     * only by cancelAutoRequest, clearAllTasks or destroy.
     */
    private val savedTaskInfos = ConcurrentHashMap<String, TaskInfo>()

    private val cachedTasks = ConcurrentHashMap<String, Any>()

    /**
     * 构建调度任务 Key
     */
    private fun buildTaskKey(adUnitId: String, adType: AdType): String {
        /**
         * For example, adUnitId "u1" with a type whose name is "T" gives "u1_T", so one unit id
         * under two types gets two separate tasks.
         */
        return "${adUnitId}_${adType.name}"
    }

    /**
     * 暂停所有定时请求任务
     * 当应用进入后台时调用，立即停止所有定时器避免无效请求
     */
    private fun pauseAllTasks() {
        // The flag is set before the callbacks are removed, so a Runnable that reads it afterwards
        // skips both the request and its re-post.
        isForeground = false
        OpLogUtil.d("OPAdLoadReload", "应用进入后台，暂停所有自动请求任务")

        val taskCount = scheduledTasks.size

        // 暂停所有定时任务
        scheduledTasks.forEach { (key, runnable) ->
            mainHandler.removeCallbacks(runnable)
            OpLogUtil.d("OPAdLoadReload", "已暂停自动请求任务: $key")
        }

        // 清空定时任务列表，但保留任务参数以便恢复
        scheduledTasks.clear()

        OpLogUtil.d("OPAdLoadReload", "所有自动请求任务已暂停，数量: $taskCount")
    }

    /**
     * 恢复所有定时请求任务
     * 当应用回到前台时调用，恢复之前暂停的定时器
     */
    private fun resumeAllTasks() {
        isForeground = true
        OpLogUtil.d("OPAdLoadReload", "应用回到前台，恢复自动请求任务")

        // A snapshot, so the loop walks a fixed copy while scheduleAutoRequest writes the same
        // keys back into savedTaskInfos.
        val taskInfoList = savedTaskInfos.toList()

        // 恢复所有已保存的定时任务
        taskInfoList.forEach { (key, taskInfo) ->
            scheduleAutoRequest(
                adData = taskInfo.adData,
                adType = taskInfo.adType,
                reqAutoT = taskInfo.reqAutoT,
                onAutoRequest = taskInfo.onAutoRequest
            )
            OpLogUtil.d("OPAdLoadReload", "已恢复自动请求任务: $key")
        }

        OpLogUtil.d("OPAdLoadReload", "自动请求任务恢复完成，数量: ${taskInfoList.size}")
    }

    /**
     * 安排下次自动请求
     *
     * @param adData 广告数据
     * @param adType 广告类型
     * @param reqAutoT 间隔秒数，<=0 表示不安排
     * @param onAutoRequest 自动请求回调
     */
    fun scheduleAutoRequest(
        adData: OPAdData,
        adType: AdType,
        reqAutoT: Int,
        onAutoRequest: (OPAdData, AdType) -> Unit
    ) {
        // Returns before anything is saved, so a non-positive interval is also not restored on the
        // next foreground.
        if (reqAutoT <= 0) {
            OpLogUtil.d("OPAdLoadReload", "reqAutoT 为 0 或负数，跳过自动请求调度")
            return
        }
        val key = buildTaskKey(adData.adUnitId, adType)
        // An existing key wins: the new reqAutoT and callback are ignored, and savedTaskInfos
        // keeps the earlier parameters.
        if (scheduledTasks.containsKey(key)) {
            OpLogUtil.d("OPAdLoadReload", "广告自动请求任务已存在 $key，跳过创建")
            return
        }

        // 如果应用在后台，保存任务信息但不立即创建定时器
        if (!isForeground) {
            // In the background only the record is saved; resumeAllTasks creates the Runnable
            // later, and the first request fires one full interval after the return to the
            // foreground.
            val taskInfo = TaskInfo(adData, adType, reqAutoT, onAutoRequest)
            savedTaskInfos[key] = taskInfo
            OpLogUtil.d("OPAdLoadReload", "应用在后台，任务信息已保存待恢复: $key")
            return
        }

        // 创建定时任务并保存参数
        val runnable = object : Runnable {
            override fun run() {
                OpLogUtil.d("OPAdLoadReload", "触发自动请求: $key, 间隔=${reqAutoT}秒")

                // 只在前台时执行请求，避免后台无效请求
                if (isForeground) {
                    // 检查该任务是否还在 scheduledTasks 中（可能已被暂停或取消）
                    if (!scheduledTasks.containsKey(key)) {
                        OpLogUtil.d("OPAdLoadReload", "定时任务已被暂停或取消，停止执行: $key")
                        return
                    }

                    // The callback runs on the main thread; if it cancels or pauses this same key,
                    // the check below finds the key gone and posts nothing further.
                    onAutoRequest(adData, adType)

                    // 再次检查该任务是否还在 scheduledTasks 中，若在再继续调度
                    if (isForeground && scheduledTasks.containsKey(key)) {
                        // Re-inserting this keeps the map entry equal to the posted Runnable, so
                        // removeCallbacks in cancel or pause matches it.
                        scheduledTasks[key] = this
                        // The delay is in milliseconds: reqAutoT 30 gives 30 * 1000L = 30000 ms,
                        // and the Long literal keeps the product in Long arithmetic.
                        mainHandler.postDelayed(this, reqAutoT * 1000L)
                    } else {
                        OpLogUtil.d("OPAdLoadReload", "应用在后台或任务已暂停，停止下次调度: $key")
                    }
                } else {
                    OpLogUtil.d("OPAdLoadReload", "应用在后台，停止自动请求: $key")
                }
            }
        }

        // 保存任务信息用于恢复
        val taskInfo = TaskInfo(adData, adType, reqAutoT, onAutoRequest)
        savedTaskInfos[key] = taskInfo

        scheduledTasks[key] = runnable
        // The first request fires after one interval, not immediately.
        mainHandler.postDelayed(runnable, reqAutoT * 1000L)
        OpLogUtil.d("OPAdLoadReload", "已为 $key 安排自动请求，间隔=${reqAutoT}秒")
    }

    /**
     * 取消对应广告的定时自动请求
     */
    fun cancelAutoRequest(adUnitId: String, adType: AdType) {
        val key = buildTaskKey(adUnitId, adType)
        // remove returns the posted Runnable that removeCallbacks needs; if the key is missing,
        // that step is skipped but the saved record is still dropped.
        val runnable = scheduledTasks.remove(key)
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable)
            OpLogUtil.d("OPAdLog", "已取消自动请求任务: $key")
        }
        // 同时清除保存的任务信息
        savedTaskInfos.remove(key)
    }

    /**
     * 清空所有自动请求任务
     */
    fun clearAllTasks() {
        // Pending posts are removed before the map is cleared, because after clear the Runnable
        // references that removeCallbacks needs are gone.
        scheduledTasks.values.forEach { mainHandler.removeCallbacks(it) }
        scheduledTasks.clear()
        savedTaskInfos.clear()
        OpLogUtil.d("OPAdLoadReload", "已清除所有自动请求任务")
    }

    /**
     * 释放资源
     */
    fun destroy() {
        clearAllTasks()
        scheduledTasks.clear()
        cachedTasks.clear()
        savedTaskInfos.clear()
    }

    /**
     * 检查某个广告是否已有自动请求任务
     */
    fun hasScheduledTask(adUnitId: String, adType: AdType): Boolean {
        val key = buildTaskKey(adUnitId, adType)
        // Reports only tasks with a live Runnable. A task that was deferred in the background or
        // paused returns false, even though its parameters are still saved.
        return scheduledTasks.containsKey(key)
    }

    /**
     * 初始化生命周期监听
     */
    fun initializeLifecycleAware() {
        try {
            // The foreground callback replays savedTaskInfos and the background callback drops all
            // posted Runnables; an exception while registering is logged, not thrown.
            AdLifecycleManager.setForegroundCallback {
                resumeAllTasks()
            }
            AdLifecycleManager.setBackgroundCallback {
                pauseAllTasks()
            }
            OpLogUtil.d("OPAdLoadReload", "AdAutoRequestScheduler 生命周期感知已初始化")
        } catch (e: Exception) {
            OpLogUtil.e("OPAdLoadReload", "初始化生命周期感知失败", e)
        }
    }

    /**
     * 暂停特定广告的定时自动请求
     */
    fun pauseAutoRequest(adUnitId: String, adType: AdType) {
        val key = buildTaskKey(adUnitId, adType)
        // The saved parameters are left in place, so the next resumeAllTasks on returning to the
        // foreground re-creates this task even if resumeAutoRequest is never called.
        val runnable = scheduledTasks.remove(key)
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable)

            // 从 scheduledTasks 中移除，但保留在 savedTaskInfos 中用于恢复
            scheduledTasks.remove(key)

            OpLogUtil.d("OPAdLoadReload", "已暂停定时自动请求任务: $key")
        } else {
            OpLogUtil.d("OPAdLoadReload", "未找到要暂停的定时任务: $key")
        }
    }

    /**
     * 恢复特定广告的定时自动请求
     */
    fun resumeAutoRequest(
        adUnitId: String,
        adType: AdType,
        adData: OPAdData,
        reqAutoT: Int,
        onAutoRequest: (OPAdData, AdType) -> Unit
    ) {
        val key = buildTaskKey(adUnitId, adType)

        // 检查是否已有定时任务
        if (scheduledTasks.containsKey(key)) {
            OpLogUtil.d("OPAdLoadReload", "定时任务已存在，无需恢复: $key")
            return
        }

        // 创建新的定时任务
        scheduleAutoRequest(adData, adType, reqAutoT, onAutoRequest)
        OpLogUtil.d("OPAdLoadReload", "已恢复定时自动请求任务: $key")
    }
}
