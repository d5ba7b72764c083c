/*
 * Holds the database name, table names and schema version used by the entities and migrations.
 */
package com.game.opsdk.analytic.core.database

object DataConfig {
    const val DATABASE_NAME = "op_analytics_database"
    const val TABLE_NAME = "analytics_events"

    /**
     * analytics_events 与 app_info_snapshots 共用同一版本号。
     */
    const val DATABASE_VERSION = 2

    const val TABLE_APP_INFO = "app_info_snapshots"
}
