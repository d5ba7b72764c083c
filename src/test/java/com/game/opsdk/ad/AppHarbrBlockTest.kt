package com.game.opsdk.ad

import backend.MakerBackend
import com.appharbr.sdk.engine.AppHarbr
import com.applovin.mediation.ads.MaxRewardedAd
import com.evladex.op.AppStart
import com.game.opsdk.analytic.core.database.AnalyticsDatabase
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppHarbrBlockTest {

    @Test
    fun aBlockedAdIsNotReadyAndItsBlockIsReported() {
        // The backend's A/B config publishes an AppHarbr key; its rewarded plan switches AppHarbr on.
        val data = Files.createTempDirectory("backend")
        for (name in listOf("ab_config.json", "ad_config.json", "grt_config.json")) {
            Files.writeString(data.resolve(name), Files.readString(Paths.get("stubs/backend/data", name))
                .replace("\"param\": [", "\"param\": [{\"id\": \"9\", \"key\": \"appharbr_apikey\", \"defaultValue\": \"ah-key\", \"valueType\": \"string\", \"version\": 1, \"strategy\": []},")
                .replace("\"appharbrMaterialBlockSwitch\": 0", "\"appharbrMaterialBlockSwitch\": 1"))
        }
        System.setProperty("opsdk.backendUrl", MakerBackend.start(0, data, data.resolve("events.jsonl")).baseUrl())
        AppHarbr.blockReason = "ADULT_CONTENT"
        AppStart.launch(null)
        adRequest("presentPrivacyUpdateForm")
        settleUntil { MaxRewardedAd.getInstance("backend-rewarded-unit").isReady.takeIf { it } }
        assertEquals("ah-key", AppHarbr.configurations.single().apiKey)

        assertFalse(adRequest("isRewardedAdReady")["isReady"].asBoolean)
        val blocked = settleUntil {
            runBlocking { AnalyticsDatabase.getDatabase(RuntimeEnvironment.getApplication()).analyticsEventDao().getEventsBySrc(103) }
                .firstOrNull { it.eventName == "adc_appharbr_blocked" }
        }
        assertTrue("\"block_reason\":\"[ADULT_CONTENT]\"" in blocked.eventParams)
    }
}
