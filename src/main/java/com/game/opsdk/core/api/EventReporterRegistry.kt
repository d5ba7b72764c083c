/*
 * Keeps a single reporter in a volatile field. Registering again replaces it, so reads from any
 * thread see the latest value.
 */
package com.game.opsdk.core.api

import com.game.opsdk.utils.log.OpLogUtil

/** 事件上报器注册表。未注册时 [get] 为 null。 */
object EventReporterRegistry {
    @Volatile
    private var reporter: EventReporter? = null

    fun register(eventReporter: EventReporter) {
        reporter = eventReporter
        OpLogUtil.d("EventReporterRegistry", "EventReporter registered")
    }

    fun unregister() {
        reporter = null
    }

    fun get(): EventReporter? = reporter
}
