/*
 * Checks the EEA path with UserMessagingPlatform reporting the device inside the EEA. Presenting
 * the privacy update form shows the consent form, opens the ad gate and tells Unity the UMP flow
 * is complete. The privacy options form is then required and shown.
 */
package com.game.opsdk.ad

import com.evladex.op.AppStart
import com.google.android.ump.UserMessagingPlatform
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentEeaTest {

    @Test
    fun anEeaDeviceGetsTheFormAndTheGateOpensAfterIt() {
        // Set before launch so the app reads it from the start.
        UserMessagingPlatform.inEea = true
        AppStart.launch(null)
        assertFalse(adRequest("getCanLoadAd")["canLoadAd"].asBoolean)

        adRequest("presentPrivacyUpdateForm")
        assertEquals(listOf("consent"), UserMessagingPlatform.formsShown)
        assertTrue(adRequest("getCanLoadAd")["canLoadAd"].asBoolean)
        settleUntil { UnityPlayer.sentMessages.firstOrNull { "onUmpFlowComplete" in it[2] } }

        // The game's privacy button: required in the EEA, and it shows UMP's privacy options form.
        assertTrue(adRequest("isPrivacyOptionsRequired")["needShowPrivacyOptionsForm"].asBoolean)
        adRequest("presentPrivacyOptionsForm")
        assertEquals(listOf("consent", "privacy_options"), UserMessagingPlatform.formsShown)
    }
}
