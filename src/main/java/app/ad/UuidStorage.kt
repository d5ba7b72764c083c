/*
 * Stores a device UUID under a single key in a private SharedPreferences file, which is opened
 * lazily and kept in a volatile field. Saving and clearing both use apply, and every exception is
 * swallowed without a result.
 */
package app.ad

import android.content.Context
import android.content.SharedPreferences

internal class UuidStorage(private val context: Context) {

    private val lock = Any()

    @Volatile
    private var prefs: SharedPreferences? = null

    fun saveUuid(uuid: String) {
        try {
            val sharedPreferences = getPrefs()
            // apply writes in the background, so a failed write is never reported to the caller.
            sharedPreferences?.edit()?.apply {
                putString("op_bi_device_uuid", uuid)
                apply()
            }
        } catch (e: Exception) {
        }
    }

    fun getPrefs(): SharedPreferences? {
        // Reads the volatile field without locking first, then checks again under the lock so the
        // file is opened once. If opening throws, null is returned and prefs stays unset, so the
        // next call tries again.
        return prefs ?: synchronized(lock) {
            prefs ?: try {
                context.getSharedPreferences("op_modern_uuid_config", Context.MODE_PRIVATE)
                    .also { prefs = it }
            } catch (e: Exception) {
                null
            }
        }
    }

    fun clearUuid() {
        try {
            val sharedPreferences = getPrefs()
            sharedPreferences?.edit()?.apply {
                remove("op_bi_device_uuid")
                apply()
            }
        } catch (e: Exception) {
        }
    }
}
