package com.game.sdk.abmodule

import com.appsflyer.AppsFlyerLib
import com.evladex.op.AppStart
import com.game.opsdk.ad.settleUntil
import com.game.opsdk.ad.startBackendWith
import com.game.opsdk.core.contract.AttributionSnapshotRegistry
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AbAttributionTimeoutTest {

    @Test
    fun aParamWaitingOnTheMediaSourceResolvesOnceTheTimeoutMarksAStableFallback() {
        // The backend's A/B config adds a param whose strategy needs the media source; AppsFlyer's conversion data fails.
        startBackendWith("\"param\": [" to "\"param\": [{\"id\": \"9\", \"key\": \"bonus\", \"defaultValue\": \"1\", \"valueType\": \"int\", \"version\": 1, \"strategy\": [{\"paramValue\": \"5\", \"boundary\": {\"conditionType\": 7, \"condition\": [{\"conditionType\": 7, \"condition\": [{\"key\": \"media_source\", \"operator\": 6, \"value\": [\"tiktok_int\"]}]}]}}]},")
        AppsFlyerLib.conversionData = null
        AppStart.launch(null)

        // After the 3 s gate, A/B resolves the waiting param and Unity hears the stable snapshot.
        settleUntil { UnityPlayer.sentMessages.lastOrNull { "\"attributionStableFallback\":true" in it[2] } }
        assertFalse(AttributionSnapshotRegistry.current().isLive)
        assertEquals(5, AbValuesTest.ask("getIntValue", "{\"paramKey\":\"bonus\",\"defaultValue\":3}").asInt)
    }
}
