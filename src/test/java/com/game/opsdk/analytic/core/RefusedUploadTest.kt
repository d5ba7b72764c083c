/*
 * Checks an event stored while the backend refuses uploads. It is retried on each hot start until
 * its retry count reaches its maximum, three here, and is then left with status 3 and never
 * uploaded.
 */
package com.game.opsdk.analytic.core

import com.evladex.op.AppStart
import backend.MakerBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefusedUploadTest : AnalyticsAppTest() {

    @Test
    fun refusedUploadIsRetriedThenMarkedFailed() {
        MakerBackend.refuseUploads = true
        val app = AppStart.launch(null)
        track("level_up")
        assertTrue(awaitTrue { rows("level_up").size == 1 })

        // Each hot start uploads at once; the refused row comes back until its retries are spent.
        val failedAfterRetries = { rows("level_up").single().let { it.uploadStatus == 3 && it.retryCount == it.maxRetries } }
        // Eight rounds leave room for the three retries. Each round waits for uploadAttempts to
        // rise before the next hot start, so attempts do not pile up.
        repeat(8) {
            if (!failedAfterRetries()) {
                val attempts = rows("level_up").single().uploadAttempts
                hotStart(app)
                awaitTrue { rows("level_up").single().uploadAttempts > attempts }
            }
        }
        assertTrue(failedAfterRetries())
        assertEquals(3, rows("level_up").single().retryCount)
        assertTrue(uploadedNames().isEmpty())
    }
}
