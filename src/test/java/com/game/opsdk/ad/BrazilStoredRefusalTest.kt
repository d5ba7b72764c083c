/*
 * Checks a Brazilian-locale device whose consent dialog was shown on an earlier launch with no
 * choice made. After the UMP flow the ad gate opens, and AppLovin consent is recorded as false.
 */
package com.game.opsdk.ad

import com.applovin.sdk.AppLovinPrivacySettings
import com.evladex.op.AppStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class BrazilStoredRefusalTest {

    @Test
    @Config(qualifiers = "pt-rBR")
    fun aRefusalGivenOnAnEarlierLaunchOpensTheGateWithoutConsent() {
        AppStart.launch(null)
        // A dialog already shown with no choice made is what counts as the stored refusal.
        adRequest("hasBrazilConsentBeenAsked", """{"hasShownConsentDialog":true,"isConsentChoiceMade":false}""")
        adRequest("presentPrivacyUpdateForm")
        assertTrue(adRequest("getCanLoadAd")["canLoadAd"].asBoolean)
        assertEquals(false, AppLovinPrivacySettings.hasUserConsent)
    }
}
