/*
 * Declares the Room database for analytics events and app info snapshots. It hands out one shared
 * instance per process, built lazily on the application context under the name
 * op_analytics_database, with MIGRATION_1_2 registered for upgrades.
 */
package com.game.opsdk.analytic.core.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [AnalyticsEventEntity::class, AppInfoSnapshotEntity::class],
    version = DataConfig.DATABASE_VERSION,
    exportSchema = true
)
abstract class AnalyticsDatabase : RoomDatabase() {

    abstract fun analyticsEventDao(): AnalyticsEventDao

    abstract fun appInfoSnapshotDao(): AppInfoSnapshotDao

    companion object {
        @Volatile
        private var INSTANCE: AnalyticsDatabase? = null

        fun getDatabase(context: Context): AnalyticsDatabase {
            // The volatile field is read without locking first, then checked again inside the lock
            // so concurrent first callers build only one database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                // applicationContext keeps the singleton from holding the shorter-lived context
                // passed in.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AnalyticsDatabase::class.java,
                    "op_analytics_database"
                )
                    .addMigrations(MIGRATION_1_2)
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
