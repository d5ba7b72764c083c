/*
 * Checks that a tracked event is stored in the database and not uploaded at once, and that a hot
 * start uploads it and deletes its row.
 */
package com.game.opsdk.analytic.core

import com.evladex.op.AppStart
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventUploadTest : AnalyticsAppTest() {

    @Test
    fun trackedEventIsStoredThenUploadedAndRemoved() {
        val app = AppStart.launch(null)
        track("level_up")
        assertTrue(awaitTrue { rows("level_up").size == 1 })
        assertTrue("level_up" !in uploadedNames())

        hotStart(app)
        assertTrue(awaitTrue { "level_up" in uploadedNames() && rows("level_up").isEmpty() })
    }
}
