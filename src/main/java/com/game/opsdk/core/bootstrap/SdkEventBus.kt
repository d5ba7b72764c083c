/*
 * Synchronous in-process bus. publish calls each subscribed listener on the caller's thread in
 * subscription order. It logs and swallows any Exception, so one failing listener does not stop
 * the rest.
 */
package com.game.opsdk.core.bootstrap

import com.game.opsdk.utils.log.OpLogUtil

import java.util.concurrent.CopyOnWriteArrayList

object SdkEventBus {
    /**
     * Copy-on-write lets listeners subscribe or unsubscribe while publish is iterating.
     */
    private val listeners = CopyOnWriteArrayList<(SdkEvent) -> Unit>()

    fun subscribe(listener: (SdkEvent) -> Unit) {
        listeners += listener
    }

    fun unsubscribe(listener: (SdkEvent) -> Unit) {
        listeners -= listener
    }

    fun publish(event: SdkEvent) {
        OpLogUtil.d("SdkEventBus", "publish: ${event::class.java.simpleName}")
        listeners.forEach {
            try {
                it(event)
            } catch (error: Exception) {
                OpLogUtil.e(
                    "SdkEventBus",
                    "event listener failed: ${event::class.java.simpleName}",
                    error
                )
            }
        }
    }
}
