/*
 * Checks that on a device with a Brazilian locale the ad gate stays shut after the UMP flow alone.
 * It opens only once the game reports the user's consent, which is passed on to AppLovin's privacy
 * settings.
 */
package com.game.opsdk.ad

import com.applovin.sdk.AppLovinPrivacySettings
import com.evladex.op.AppStart
import com.game.opsdk.core.api.BaseCommonApi
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class BrazilConsentTest {

    /**
     * Sends an ad.* request through BaseCommonApi and returns its result object, as adRequest
     * does.
     */
    private fun ask(method: String, params: String) = JsonParser.parseString(
        BaseCommonApi.handleRequest("""{"requestId":1,"method":"ad.$method","params":$params}""")
    ).asJsonObject.getAsJsonObject("result")

    @Test
    @Config(qualifiers = "pt-rBR")
    fun aBrazilianDeviceWaitsForTheGamesConsentWhichGoesToMax() {
        AppStart.launch(null)
        assertTrue(ask("hasBrazilConsentBeenAsked", """{"hasShownConsentDialog":false,"isConsentChoiceMade":false}""")["isBrazil"].asBoolean)
        // UMP's answer alone (outside the EEA) does not open the gate for a Brazilian device.
        adRequest("presentPrivacyUpdateForm")
        assertFalse(adRequest("getCanLoadAd")["canLoadAd"].asBoolean)

        // A choice made is passed on as AppLovin user consent and opens the gate.
        ask("userBrazilConsentResult", """{"isConsentChoiceMade":true}""")
        assertEquals(true, AppLovinPrivacySettings.hasUserConsent)
        assertTrue(adRequest("getCanLoadAd")["canLoadAd"].asBoolean)
    }
}
