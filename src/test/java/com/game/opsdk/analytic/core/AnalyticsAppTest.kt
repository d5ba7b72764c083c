package com.game.opsdk.analytic.core

import android.os.Looper
import backend.MakerBackend
import com.evladex.op.AppStart
import com.evladex.op.MainActivity
import com.game.opsdk.analytic.core.database.AnalyticsDatabase
import com.game.opsdk.analytic.core.database.AnalyticsEventEntity
import com.game.opsdk.core.api.BaseCommonApi
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Brings the app up against a backend stand-in of its own; each test class runs in a fresh process. */
abstract class AnalyticsAppTest {

    protected lateinit var backend: MakerBackend
    private lateinit var uploaded: Path

    @Before
    fun startBackend() {
        uploaded = Files.createTempFile("events", ".jsonl")
        backend = MakerBackend.start(0, Paths.get("stubs/backend/data"), uploaded)
        System.setProperty("opsdk.backendUrl", backend.baseUrl())
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    protected fun track(name: String) = BaseCommonApi.handleRequest(
        """{"requestId":1,"method":"analytics.trackEvent","params":{"eventName":"$name","eventParams":{"level":3}}}"""
    )

    protected fun rows(name: String): List<AnalyticsEventEntity> = runBlocking {
        AnalyticsDatabase.getDatabase(RuntimeEnvironment.getApplication()).analyticsEventDao().getEventsBySrc(102)
    }.filter { it.eventName == name }

    protected fun uploadedNames(): List<String> = uploadedEvents().map { it["eventName"].asString }

    /** Each uploaded event name's type (src). */
    protected fun uploadedTypes(): Map<String, Int> = uploadedEvents().associate { it["eventName"].asString to it["src"].asInt }

    private fun uploadedEvents() = Files.readAllLines(uploaded).map { JsonParser.parseString(it).asJsonObject }

    /** Lets the app's work run (uploads resume on the main thread) until [done] holds. */
    protected fun awaitTrue(done: () -> Boolean): Boolean {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** Background and foreground again: the hot start event makes the SDK upload at once. */
    protected fun hotStart(app: ActivityController<MainActivity>) {
        app.pause().stop()
        app.restart().resume()
    }
}
