package com.game.opsdk.analytic.core

import com.appsflyer.AppsFlyerLib
import com.evladex.op.AppStart
import com.game.opsdk.core.api.BaseCommonApi
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlatformEventsTest : AnalyticsAppTest() {

    @Test
    fun platformEventReachesFirebaseAppsFlyerAndTheCollectorQueue() {
        AppStart.launch(null)
        BaseCommonApi.handleRequest(
            """{"requestId":3,"method":"analytics.trackPlatformEvents","params":{"eventName":"purchase","eventParams":{"value":0.99}}}"""
        )
        assertTrue(awaitTrue { FirebaseAnalytics.events.any { it.first == "purchase" } && rows("purchase").size == 1 })
        assertTrue(AppsFlyerLib.events.any { it.first == "purchase" })
    }
}
