/*
 * Checks that a channel and campaign saved in op_sdk_prefs by an earlier launch still answer
 * getMediaSource and the attribution snapshot when AppsFlyer gives no conversion data. After the
 * gate, the restored channel must become the stable fallback.
 */
package com.game.opsdk.analytic.core

import android.content.Context
import com.appsflyer.AppsFlyerLib
import com.evladex.op.AppStart
import com.game.opsdk.ad.settleUntil
import com.game.opsdk.core.api.BaseCommonApi
import com.game.opsdk.core.contract.AttributionBridge
import com.game.opsdk.core.contract.AttributionSnapshotRegistry
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AttributionRestoreTest {

    @Test
    fun theChannelAnEarlierLaunchStoredAnswersWhileConversionDataFails() {
        // An earlier launch stored its channel and campaign; this time AppsFlyer's conversion data fails.
        RuntimeEnvironment.getApplication().getSharedPreferences("op_sdk_prefs", Context.MODE_PRIVATE).edit()
            .putString(AttributionSnapshotRegistry.SP_KEY_CHANNEL, "tiktok_int")
            .putString(AttributionSnapshotRegistry.SP_KEY_CAMPAIGN, "c7").commit()
        // Null conversion data makes the conversion lookup fail; it is set before launch so
        // startup meets it.
        AppsFlyerLib.conversionData = null
        AppStart.launch(null)

        // The request's result is a JSON object whose mediaSource field holds the channel.
        val mediaSource = BaseCommonApi.handleRequest("""{"requestId":1,"method":"analytics.getMediaSource","params":{}}""")
        assertEquals("tiktok_int", JsonParser.parseString(mediaSource).asJsonObject["result"].asJsonObject["mediaSource"].asString)
        // The snapshot is built from stored values rather than live data, so it must be marked not
        // live.
        val snapshot = AttributionSnapshotRegistry.current()
        assertEquals("c7", snapshot.campaign)
        assertFalse(snapshot.isLive)

        // After the 3 s gate, the restored channel stands as the stable fallback.
        assertEquals("tiktok_int", settleUntil { AttributionBridge.currentSnapshot().takeIf { it.stableFallback } }.channel)
    }
}
