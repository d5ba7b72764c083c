/*
 * Starts the app through AppStart.launch, waits for the rewarded ad to be ready, then shows a
 * banner at the top. It checks that the banner goes into the content view in a top-gravity
 * FrameLayout holding a MaxAdView. It then checks that closing the banner removes that container
 * and clears the banner's ready state.
 */
package com.game.opsdk.ad

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.ads.MaxAdView
import com.evladex.op.AppStart
import com.game.opsdk.core.api.BaseCommonApi
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdBannerTest {

    @Test
    fun bannerShownAtTheTopSitsInTheContentUntilClosed() {
        val content = AppStart.launch(null).get().findViewById<ViewGroup>(android.R.id.content)!!
        adRequest("presentPrivacyUpdateForm")
        // The start's rewarded preload follows MAX's ad factories; the banner plan is the backend's.
        settleUntil { adRequest("isRewardedAdReady")["isReady"].asBoolean.takeIf { it } }
        // Child count before the banner, compared again after closing.
        val before = content.childCount
        BaseCommonApi.handleRequest("""{"requestId":2,"method":"ad.showBannerAd","params":{"isTop":true}}""")
        // Waits for a message to Unity whose argument mentions both onAdLoaded and banner.
        settleUntil { UnityPlayer.sentMessages.firstOrNull { "onAdLoaded" in it[2] && "banner" in it[2] } }
        // The banner container is inserted as the first child of the content view.
        val container = content.getChildAt(0) as FrameLayout
        assertEquals(Gravity.TOP, (container.layoutParams as FrameLayout.LayoutParams).gravity)
        assertTrue(container.getChildAt(0) is MaxAdView)
        assertTrue(adRequest("isBannerAdReady")["isReady"].asBoolean)
        adRequest("closeBannerAd")
        // Closing removes the container, so the count returns to its earlier value.
        assertEquals(before, content.childCount)
        assertFalse(adRequest("isBannerAdReady")["isReady"].asBoolean)
    }
}
