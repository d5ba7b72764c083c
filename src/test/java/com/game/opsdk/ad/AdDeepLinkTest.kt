/*
 * Checks that a VIEW intent delivered to the running activity reaches the AppLovin SDK as a
 * processed deep link, once consent has let MAX initialize.
 */
package com.game.opsdk.ad

import android.content.Intent
import android.net.Uri
import com.applovin.sdk.AppLovinSdk
import com.evladex.op.AppStart
import com.game.opsdk.ad.provider.max.MaxAdSDK
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdDeepLinkTest {

    @Test
    fun deepLinkIntentReachesMax() {
        val controller = AppStart.launch(null)
        adRequest("presentPrivacyUpdateForm")
        settleUntil { MaxAdSDK.isInitialized().takeIf { it } }
        val link = Uri.parse("opgame://reward?id=7")
        // newIntent hands the intent to the already running activity; it is sent only after MAX
        // has initialized.
        controller.newIntent(Intent(Intent.ACTION_VIEW, link))
        val sdk = AppLovinSdk.getInstance(RuntimeEnvironment.getApplication())
        // The link is matched by Uri equality, and settleUntil fails after 200 turns if it never
        // arrives.
        settleUntil { sdk.processedDeepLinks.takeIf { link in it } }
    }
}
