package com.game.opsdk.analytic.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * 按事件指纹读写 AppInfo 快照的 DAO。
 */
@Dao
interface AppInfoSnapshotDao {

    /**
     * 同一指纹已入库则忽略本次插入。
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(snapshot: AppInfoSnapshotEntity)

    /**
     * 按指纹主键查询单条快照。
     */
    @Query("SELECT * FROM app_info_snapshots WHERE fingerprint = :fingerprint LIMIT 1")
    suspend fun getByFingerprint(fingerprint: String): AppInfoSnapshotEntity?

    /**
     * 按创建时间清理过期快照。
     */
    @Query("DELETE FROM app_info_snapshots WHERE createdAt < :cutoffTime")
    suspend fun deleteOlderThan(cutoffTime: Long)
}
