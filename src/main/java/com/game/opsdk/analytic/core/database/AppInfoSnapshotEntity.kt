package com.game.opsdk.analytic.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * app_info_snapshots 实体。
 *
 * 按 fingerprint 保存完整 AppInfo 快照 JSON，事件侧通过 appInfoFingerprint 关联。
 */
@Entity(tableName = DataConfig.TABLE_APP_INFO)
data class AppInfoSnapshotEntity(
    @PrimaryKey
    val fingerprint: String,
    val snapshotJson: String,
    val createdAt: Long = System.currentTimeMillis(),
)
