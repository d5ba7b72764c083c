/*
 * Checks that AppsFlyer conversion data for a non-organic install sets the media source answered
 * to analytics requests. Twenty tracked events must then go up together to the backend.
 */
package com.game.opsdk.analytic.core

import com.appsflyer.AppsFlyerLib
import com.evladex.op.AppStart
import com.game.opsdk.core.api.BaseCommonApi
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttributionTest : AnalyticsAppTest() {

    @Test
    fun attributionDataOpensTheUploadGateAndSetsTheMediaSource() {
        AppsFlyerLib.conversionData = mapOf("af_status" to "Non-organic", "media_source" to "tiktok_int", "campaign_id" to "c7")
        AppStart.launch(null)
        val mediaSource = """{"requestId":2,"method":"analytics.getMediaSource","params":{}}"""
        // awaitTrue idles the main looper and retries until the answer names the channel.
        assertTrue(awaitTrue { "tiktok_int" in BaseCommonApi.handleRequest(mediaSource) })

        // A full batch (20 events, the app's own among them) goes up as soon as it is queued.
        repeat(20) { track("batch_event") }
        assertTrue(awaitTrue { uploadedNames().size >= 20 })
        assertTrue("batch_event" in uploadedNames())
    }
}
