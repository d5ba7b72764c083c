/*
 * Moves the schema from version 1 to 2 by creating the snapshot table and adding the event
 * fingerprint column.
 */
package com.game.opsdk.analytic.core.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room 数据库迁移方案。
 *
 * 这里只做增量迁移：
 * 1. 新增 app_info_snapshots 表
 * 2. analytics_events 增加 appInfoFingerprint 字段
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS app_info_snapshots (
                fingerprint TEXT NOT NULL PRIMARY KEY,
                snapshotJson TEXT NOT NULL,
                createdAt INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // The column is nullable with no default, which matches the entity's String? field, so
        // existing rows read null.
        db.execSQL(
            "ALTER TABLE analytics_events ADD COLUMN appInfoFingerprint TEXT"
        )
    }
}
