// Stand-in for Firebase Cloud Messaging's service and message. The default handling keeps each
// message in `handled` and each new token in `tokens`.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    companion object {
        @JvmField val handled = mutableListOf<RemoteMessage>()
        @JvmField val tokens = mutableListOf<String>()
    }

    open fun onMessageReceived(message: RemoteMessage) { handled += message }
    open fun onNewToken(token: String) { tokens += token }
    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>)
