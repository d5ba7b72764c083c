/*
 * Checks that a trackPlatformEvents request reaches Firebase and AppsFlyer and is stored as an
 * analytics row. A GRT event listing both meta and facebook must be logged once to Meta, with its
 * name put into underscore form.
 */
package com.game.opsdk.analytic.core

import com.appsflyer.AppsFlyerLib
import com.evladex.op.AppStart
import com.facebook.appevents.AppEventsLogger
import com.game.opsdk.core.api.BaseCommonApi
import com.game.opsdk.core.api.EventReporterRegistry
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlatformEventsTest : AnalyticsAppTest() {

    @Test
    fun platformAndGrtEventsReachFirebaseAppsFlyerMetaAndTheCollectorQueue() {
        AppStart.launch(null)
        BaseCommonApi.handleRequest(
            """{"requestId":3,"method":"analytics.trackPlatformEvents","params":{"eventName":"purchase","eventParams":{"value":0.99}}}"""
        )
        assertTrue(awaitTrue { FirebaseAnalytics.events.any { it.first == "purchase" } && rows("purchase").size == 1 })
        assertTrue(AppsFlyerLib.events.any { it.first == "purchase" })

        // A GRT event naming Meta twice reaches it once, under a name Meta takes. Meta's adapter
        // registers in the background; until then the event reaches no Meta logger.
        assertTrue(awaitTrue {
            // The event is reported again on every poll, since it reaches no logger until Meta's
            // adapter has registered. Polling stops at the first one through, so the final check
            // sees a single copy.
            EventReporterRegistry.get()!!.reportGrtEvent("grt level-5", mapOf("platforms" to listOf("meta", "facebook")))
            AppEventsLogger.events.any { it.first.startsWith("grt") }
        })
        assertEquals(listOf("grt_level_5"), AppEventsLogger.events.map { it.first }.filter { it.startsWith("grt") })
    }
}
