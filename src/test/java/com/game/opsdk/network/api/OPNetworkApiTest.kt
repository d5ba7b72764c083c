/*
 * Sends GRT config requests through OPNetworkApi.postJson to a MakerBackend started for each test
 * on a free local port, serving the stubs/backend/data folder. startBackend points the
 * opsdk.backendUrl system property at it and keeps the previous value, which stopBackend puts back
 * or clears. The tests cover a signed request getting data, a bad signature, an error carried in
 * the envelope, and parsing an empty body.
 */
package com.game.opsdk.network.api

import backend.MakerBackend
import com.game.opsdk.core.env.SdkApiEnvironment
import com.game.opsdk.network.response.ApiResult
import com.game.opsdk.network.response.JsonResponseParser
import com.game.opsdk.network.util.ClientSignatureUtil
import com.google.gson.JsonObject
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OPNetworkApiTest {

    private lateinit var backend: MakerBackend
    private var backendUrl: String? = null

    @Before
    fun startBackend() {
        backend = MakerBackend.start(0, Paths.get("stubs/backend/data"), Files.createTempFile("events", ".jsonl"))
        // System.setProperty returns the value it replaces, and that is what gets restored after
        // the test.
        backendUrl = System.setProperty("opsdk.backendUrl", backend.baseUrl())
    }

    @After
    fun stopBackend() {
        backend.stop()
        // With no earlier value the property is cleared, so later tests don't resolve to this
        // stopped server.
        backendUrl?.let { System.setProperty("opsdk.backendUrl", it) } ?: System.clearProperty("opsdk.backendUrl")
    }

    /** Posts a GRT config request as GrtConfigService does, signed unless [headers] are given. */
    private fun postConfig(body: String, headers: Map<String, String> = ClientSignatureUtil.generateClientSignature(body)): ApiResult<JsonObject> =
        runBlocking {
            OPNetworkApi.create().postJson(
                url = SdkApiEnvironment.resolveBaseUrl() + "grt/v1.0/sdk/config",
                json = body,
                headers = headers,
                responseType = JsonObject::class.java
            )
        }

    @Test
    fun signedConfigPostGetsItsData() {
        // A clientConfigVersion of -1 never equals the file's version, so MakerBackend.config
        // sends the data instead of null.
        val result = postConfig("""{"productId":"op_release","clientConfigVersion":-1}""")
        assertTrue(result.isSuccess())
        assertEquals(2, result.data!!.get("version").asInt)
        assertEquals(1, result.data!!.getAsJsonArray("list").size())
    }

    @Test
    fun wrongSignIsRefused() {
        // The made-up timestamp and sign fail MakerBackend's SHA-256 check, which answers HTTP 401
        // before the body is read as JSON.
        val result = postConfig("""{"productId":"op_release","clientConfigVersion":-1}""", mapOf("timestamp" to "1", "sign" to "0".repeat(64)))
        assertFalse(result.isSuccess())
        assertEquals(401, result.code)
    }

    @Test
    fun emptyBodyGivesNoTypedData() {
        val data: JsonObject? = JsonResponseParser(dataClass = JsonObject::class.java).parseBody("").data
        assertNull(data)
    }

    @Test
    fun errorEnvelopeBecomesFailedResult() {
        val result = postConfig("""{"clientConfigVersion":-1}""")
        assertFalse(result.isSuccess())
        // MakerBackend answers a missing productId with HTTP 200 but envelope code 400, so the
        // failure, its code and its msg come from the envelope, not from the HTTP status.
        assertEquals(400, result.code)
        assertEquals("productId required", result.msg)
    }
}
