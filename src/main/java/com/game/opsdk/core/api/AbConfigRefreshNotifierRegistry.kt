/*
 * Holds refresh notifiers in a copy-on-write list, skipping duplicates, and calls each one in
 * registration order. If a notifier throws, the error is logged and the remaining notifiers still
 * run.
 */
package com.game.opsdk.core.api

import com.game.opsdk.utils.log.OpLogUtil
import java.util.concurrent.CopyOnWriteArrayList

object AbConfigRefreshNotifierRegistry {
    private val notifiers = CopyOnWriteArrayList<AbConfigRefreshNotifier>()

    fun register(notifier: AbConfigRefreshNotifier) {
        notifiers.addIfAbsent(notifier)
    }

    fun notifyRefreshConfig() {
        notifiers.forEach {
            try {
                it.notifyRefreshConfig()
            } catch (e: Exception) {
                OpLogUtil.e("AbConfigRefreshNotifierRegistry", "notifyRefreshConfig failed", e)
            }
        }
    }
}
