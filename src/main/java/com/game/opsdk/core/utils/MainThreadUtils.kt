package com.game.opsdk.core.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object MainThreadUtils {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Runs [block] on the main thread and waits up to [timeoutSeconds] for its result; null when
     * the main thread gave none in time.
     */
    @Throws(InterruptedException::class)
    fun <T> runOnMainThread(timeoutSeconds: Long, block: () -> T): T? {
        if (isMainThread()) return block()
        var result: T? = null
        val latch = CountDownLatch(1)
        mainHandler.post {
            try {
                result = block()
            } finally {
                latch.countDown()
            }
        }
        return if (latch.await(timeoutSeconds, TimeUnit.SECONDS)) result else null
    }

    fun runOnMainThreadAsync(block: () -> Unit) {
        mainHandler.post(block)
    }
}
