// Stand-in for Firebase Analytics (FirebaseAnalytics and the Firebase.analytics extension): keeps
// what it is given in the companion's lists and fields. Setting: FirebaseAnalytics.instanceId, the
// id appInstanceId answers (a random one per process by default; null answers a failed Task).
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseAnalytics private constructor() {
    companion object {
        @JvmField var instanceId: String? = UUID.randomUUID().toString().replace("-", "")
        /** Each event logged as (name, params). */
        @JvmField val events = mutableListOf<Pair<String, Bundle?>>()
        @JvmField val userProperties = mutableMapOf<String, String?>()
        @JvmField var userId: String? = null
        @JvmField var sessionTimeoutMillis: Long? = null
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }

    val appInstanceId: Task<String>
        get() = instanceId?.let { Task(it, null) } ?: Task(null, IllegalStateException("No app instance id"))

    fun logEvent(name: String, params: Bundle?) { events += name to params }
    fun setUserProperty(name: String, value: String?) { userProperties[name] = value }
    fun setUserId(id: String?) { userId = id }
    fun setSessionTimeoutDuration(milliseconds: Long) { sessionTimeoutMillis = milliseconds }
}

/** Needs the default app, as Firebase's own does. */
val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.getInstance(FirebaseApp.getInstance().context)
