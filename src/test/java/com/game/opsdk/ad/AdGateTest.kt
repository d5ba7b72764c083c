package com.game.opsdk.ad

import com.evladex.op.AppStart
import com.game.opsdk.ad.provider.max.MaxAdSDK
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdGateTest {

    @Test
    fun canLoadAdTurnsTrueOnceConsentOpensTheGate() {
        AppStart.launch(null)
        assertFalse(adRequest("getCanLoadAd")["canLoadAd"].asBoolean)
        // The UMP stand-in puts the device outside the EEA, so the consent flow completes at once.
        adRequest("presentPrivacyUpdateForm")
        settleUntil { MaxAdSDK.isInitialized().takeIf { it } }
        assertTrue(adRequest("getCanLoadAd")["canLoadAd"].asBoolean)
    }
}
