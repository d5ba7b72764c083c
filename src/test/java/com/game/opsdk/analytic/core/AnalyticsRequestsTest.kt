/*
 * Checks, under a fr-CA locale, that analytics requests answer the device's country and language.
 * openAppInStore must start a market VIEW intent for the app's package. destroy leaves requests
 * answered with code -3 and the reporter registry empty. setSessionId after a debug
 * re-initialization turns on the session manager's test mode.
 */
package com.game.opsdk.analytic.core

import ad.core.SessionManager
import android.content.Intent
import com.evladex.op.AppStart
import com.game.opsdk.analytic.core.config.AnalyticsConfigReader
import com.game.opsdk.core.api.BaseCommonApi
import com.game.opsdk.core.api.EventReporterRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-rCA")
class AnalyticsRequestsTest : AnalyticsAppTest() {

    /**
     * Every analytics request here is sent with empty params.
     */
    private fun call(method: String) =
        BaseCommonApi.handleRequest("""{"requestId":5,"method":"analytics.$method","params":{}}""")

    @Test
    fun deviceAnswersStoreDestroyAndDebugSessionId() {
        val app = AppStart.launch(null)
        assertTrue(call("getCountry").contains(""""country":"CA""""))
        assertTrue(call("getLanguage").contains(""""language":"fr""""))

        call("openAppInStore")
        val store = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${app.get().packageName}", store.dataString)

        call("destroy")
        // After destroy, getCountry no longer answers a country; its result carries code -3
        // instead.
        assertTrue(call("getCountry").contains(""""code":-3"""))
        assertNull(EventReporterRegistry.get())

        // Started again with debug on, setSessionId puts the session manager in test mode (a
        // 3-minute background timeout instead of 30; SessionManager reads the wall clock, which
        // Robolectric doesn't move, so the flag itself is read).
        val application = RuntimeEnvironment.getApplication()
        // The app's own config, copied with enableDebug set; the !! fails the test if no config
        // can be read.
        OPAnalyticsSDK.initialize(application, AnalyticsConfigReader.readConfig(application)!!.copy(enableDebug = true))
        call("setSessionId")
        // testMode is private, so it is read by reflection on the singleton.
        val testMode = SessionManager::class.java.getDeclaredField("testMode").apply { isAccessible = true }
        assertTrue(testMode.getBoolean(SessionManager.getInstance()))
    }
}
