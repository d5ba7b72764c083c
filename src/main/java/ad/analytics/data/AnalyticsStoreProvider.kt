/*
 * Builds one shared AnalyticsStore from the analytics database's event and app-info snapshot DAOs.
 * Double-checked locking on the companion object means every provider instance returns that same
 * store.
 */
package ad.analytics.data

import android.content.Context

import com.game.opsdk.analytic.core.database.AnalyticsDatabase

/**
 * 根据application获取AnalyticsStore
 *
 */
class AnalyticsStoreProvider {

    fun getStore(context: Context): AnalyticsStore {
        return instance ?: synchronized(AnalyticsStoreProvider) {
            instance ?: run {
                val db = AnalyticsDatabase.getDatabase(context)
                AnalyticsStore(
                    db.analyticsEventDao(),
                    db.appInfoSnapshotDao()
                )
            }.also {
                instance = it
            }
        }
    }

    companion object {
        @Volatile
        private var instance: AnalyticsStore? = null
    }
}
