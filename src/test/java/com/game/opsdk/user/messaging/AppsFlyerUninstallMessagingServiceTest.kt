/*
 * Checks that the messaging service hands each new FCM token, trimmed, to AppsFlyer for uninstall
 * tracking. Ordinary pushes are passed on to FirebaseMessagingService's handling, while a message
 * flagged af-uninstall-tracking is dropped.
 */
package com.game.opsdk.user.messaging

import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppsFlyerUninstallMessagingServiceTest {

    @Test
    fun newTokenGoesToAppsFlyerAndUninstallProbesAreDropped() {
        val service = Robolectric.setupService(AppsFlyerUninstallMessagingService::class.java)
        service.onNewToken(" fcm-token ")
        assertEquals(listOf("fcm-token"), AppsFlyerLib.uninstallTokens)

        service.onMessageReceived(RemoteMessage(mapOf("af-uninstall-tracking" to "true")))
        val push = RemoteMessage(mapOf("title" to "hi"))
        service.onMessageReceived(push)
        // Only the ordinary push reached the base handling, so the flagged message sent first
        // never got there.
        assertEquals(listOf(push), FirebaseMessagingService.handled)
    }
}
