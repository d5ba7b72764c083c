// Stand-in for the Facebook (Meta) SDK's App Events logger: keeps each event logged in `events`,
// moves them to `flushed` on flush, and keeps the user id set.
package com.facebook.appevents

import android.content.Context
import android.os.Bundle

class AppEventsLogger private constructor() {
    companion object {
        /** Each event logged and not yet flushed, as (name, params). */
        @JvmField val events = mutableListOf<Pair<String, Bundle?>>()
        @JvmField val flushed = mutableListOf<Pair<String, Bundle?>>()
        @JvmField var userId: String? = null

        @JvmStatic fun newLogger(context: Context) = AppEventsLogger()
        @JvmStatic fun setUserID(id: String?) { userId = id }
        @JvmStatic fun clearUserID() { userId = null }
    }

    fun logEvent(eventName: String, parameters: Bundle?) { events += eventName to parameters }

    fun flush() {
        flushed += events
        events.clear()
    }
}
