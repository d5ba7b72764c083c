// Stand-in for Google Play services' advertising id client. Settings: AdvertisingIdClient.id (a
// random id per process by default), .limitAdTracking (false) and .failure (null): when set, each
// call throws it, as Play services throws when it is missing, needs repair or fails.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    @JvmField var id: String? = UUID.randomUUID().toString()
    @JvmField var limitAdTracking = false
    @JvmField var failure: Exception? = null
    /** How many times the id was asked for. */
    @JvmField var calls = 0

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info {
        calls++
        failure?.let { throw it }
        return Info(id, limitAdTracking)
    }

    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)
}
