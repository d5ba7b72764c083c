/*
 * Holds parameters whose handling must wait, in one shared instance, until a caller drains them
 * with processQueue. All access to the list locks on the list itself, and enqueue skips a param
 * whose id is already queued. processQueue copies the list, runs the caller's processor on each
 * item outside the lock, then removes only the items that returned true. Items that fail or throw,
 * and items enqueued in the meantime, stay for the next call.
 */
package com.game.sdk.abmodule.processor

import com.game.opsdk.core.abtest.model.Experiment
import com.game.opsdk.core.abtest.model.Param
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 延迟处理队列
 */
class DelayedParamQueue {

    companion object {
        /**
         * Volatile makes an instance published inside the lock visible to the unlocked read in
         * getInstance.
         */
        @Volatile
        private var instance: DelayedParamQueue? = null

        /**
         * 获取单例实例（双重检查加锁）
         */
        fun getInstance(): DelayedParamQueue {
            instance?.let { return it }
            return synchronized(this) {
                // Re-checking under the lock stops two threads that both saw null from creating
                // two instances.
                instance ?: DelayedParamQueue().also { instance = it }
            }
        }
    }

    /**
     * 延迟处理的数据项
     *
     * @param param 参数值
     * @param experiment 关联的实验，可为空
     * @param reason 延迟原因
     */
    data class DelayedItem(
        val param: Param,
        val experiment: Experiment?,
        val reason: String
    )

    /**
     * 延迟处理队列
     */
    private val delayedItems = mutableListOf<DelayedItem>()

    /**
     * 清空队列
     */
    fun clearQueue() {
        synchronized(delayedItems) {
            delayedItems.clear()
            OpLogUtil.d("ABModelTest", "清空延迟处理队列")
        }
    }

    /**
     * 获取队列大小
     */
    fun size(): Int = synchronized(delayedItems) { delayedItems.size }

    /**
     * 检查队列中是否包含指定参数
     *
     * @param paramId 参数ID
     * @return true 如果队列中包含该参数
     */
    fun containsParam(paramId: String): Boolean = synchronized(delayedItems) {
        delayedItems.any { it.param.id == paramId }
    }

    /**
     * 添加延迟处理项到队列
     *
     * @param param 参数
     * @param experiment 实验
     * @param reason 延迟原因
     */
    fun enqueue(param: Param, experiment: Experiment? = null, reason: String) {
        synchronized(delayedItems) {
            // 检查是否已存在相同参数（避免重复）
            val exists = delayedItems.any {
                // Duplicates are judged by param id alone, so a later enqueue with another
                // experiment or reason is dropped and the first entry kept.
                it.param.id == param.id
            }

            if (!exists) {
                delayedItems.add(DelayedItem(param, experiment, reason))
                OpLogUtil.d(
                    "ABModelTest",
                    "添加参数到延迟处理队列: paramId=${param.id}, paramKey=${param.key}, reason=$reason"
                )
            } else {
                OpLogUtil.d(
                    "ABModelTest",
                    "参数已在延迟处理队列中: paramId=${param.id}"
                )
            }
        }
    }

    /**
     * 处理延迟队列
     * 遍历队列中的所有项，通过 processor 处理
     *
     * @param processor 处理函数，返回 true 表示处理成功（从队列移除），false 表示继续等待
     * @return 处理成功的数量
     */
    fun processQueue(processor: (Param, Experiment?) -> Boolean): Int {
        // Processing a copy lets other threads enqueue or clear while the processor runs, without
        // the lock being held.
        val itemsToProcess = synchronized(delayedItems) {
            delayedItems.toList()
        }

        if (itemsToProcess.isEmpty()) {
            OpLogUtil.d("ABModelTest", "延迟处理队列为空")
            return 0
        }

        var successCount = 0
        val processedItems = mutableListOf<DelayedItem>()

        itemsToProcess.forEach { item ->
            try {
                // An exception is logged and the item stays queued; the loop moves on to the next
                // item.
                val success = processor(item.param, item.experiment)
                if (success) {
                    processedItems.add(item)
                    successCount++
                    OpLogUtil.d(
                        "ABModelTest",
                        "延迟处理成功: paramId=${item.param.id}, paramKey=${item.param.key}"
                    )
                } else {
                    // 处理失败，保留在队列中
                    OpLogUtil.d(
                        "ABModelTest",
                        "延迟处理失败，继续等待: paramId=${item.param.id}, reason=${item.reason}"
                    )
                }
            } catch (e: Exception) {
                OpLogUtil.e(
                    "ABModelTest",
                    "延迟处理异常: paramId=${item.param.id}, paramKey=${item.param.key}",
                    e
                )
            }
        }

        // 移除已成功处理的项
        synchronized(delayedItems) {
            // removeAll matches by the data class equality over param, experiment and reason; if
            // clearQueue ran during processing, there is nothing left to remove.
            delayedItems.removeAll(processedItems)
        }

        OpLogUtil.d(
            "ABModelTest",
            "延迟处理队列处理完成: 总数=${itemsToProcess.size}, 成功=$successCount"
        )

        return successCount
    }
}
