/*
 * Checks that user properties set through analytics reach Firebase and the backend. After a hot
 * start, the system lifecycle events, a reported ad event and a GRT event must be uploaded, each
 * under its type: 101 for system, 103 for ad, 104 for GRT.
 */
package com.game.opsdk.analytic.core

import com.evladex.op.AppStart
import com.game.opsdk.core.api.BaseCommonApi
import com.game.opsdk.core.api.EventReporterRegistry
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SystemEventsTest : AnalyticsAppTest() {

    @Test
    fun lifecycleAdAndGrtEventsGoUpWithTheUserProperties() {
        val app = AppStart.launch(null)
        BaseCommonApi.handleRequest(
            """{"requestId":4,"method":"analytics.setUserProperties","params":{"userProperties":{"guild":"owls"}}}"""
        )
        assertEquals("owls", FirebaseAnalytics.userProperties["guild"])
        EventReporterRegistry.get()!!.reportAdEvent("snail_ad_probe", mapOf("placement" to "menu"))
        EventReporterRegistry.get()!!.reportGrtEvent("grt_probe", mapOf("platforms" to listOf("bisdk")))

        Thread.sleep(10_500) // one 10 s heartbeat: going to background reports it as engagement
        hotStart(app)
        val system = listOf("session_start", "app_start", "first_scr_create", "app_engagement", "app_hot_start")
        // Each system name is prefixed with snail_sys_; the ad and GRT probes keep their own
        // names.
        assertTrue(awaitTrue { uploadedTypes().keys.containsAll(system.map { "snail_sys_$it" } + "snail_ad_probe" + "grt_probe") })
        assertTrue(system.all { uploadedTypes()["snail_sys_$it"] == 101 })
        assertEquals(103, uploadedTypes()["snail_ad_probe"])
        assertEquals(104, uploadedTypes()["grt_probe"])
        // The backend keeps each user-properties object it receives; the last one must still carry
        // the guild.
        assertEquals("owls", backend.userProperties.last().asJsonObject["guild"].asString)
    }
}
