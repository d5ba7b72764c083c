/*
 * Finds the first AdNetWorkSourceType entry whose value matches the given string, ignoring case,
 * or returns null.
 */
package app.analytic.context

import com.game.opsdk.ad.model.AdNetWorkSourceType

object AdNetworkSourceLookup {
    fun findByValue(value: String): AdNetWorkSourceType? {
        for (it in AdNetWorkSourceType.entries) {
            if (it.value.equals(value, ignoreCase = true)) return it
        }
        return null
    }
}
