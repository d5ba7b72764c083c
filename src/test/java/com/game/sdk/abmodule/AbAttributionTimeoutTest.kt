package com.game.sdk.abmodule

import com.appsflyer.AppsFlyerLib
import com.evladex.op.AppStart
import com.game.opsdk.ad.settleUntil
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
        // The backend's A/B param bonus has a strategy that needs the media source; AppsFlyer's conversion data fails.
        AppsFlyerLib.conversionData = null
        AppStart.launch(null)

        // After the 3 s gate, A/B resolves the waiting param and Unity hears the stable snapshot.
        settleUntil { UnityPlayer.sentMessages.lastOrNull { "\"attributionStableFallback\":true" in it[2] } }
        assertFalse(AttributionSnapshotRegistry.current().isLive)
        assertEquals(5, AbValuesTest.ask("getIntValue", "{\"paramKey\":\"bonus\",\"defaultValue\":3}").asInt)
    }
}
