/*
 * Stores an app-info snapshot once per fingerprint: save() looks up the fingerprint and inserts a
 * row holding the snapshot's JSON only when none exists, so repeated calls for one version add
 * nothing.
 */
package ad.analytics.data

import com.game.opsdk.analytic.core.model.AppInfoSnapshot
import com.game.opsdk.analytic.core.database.AppInfoSnapshotEntity
import com.game.opsdk.utils.log.OpLogUtil

/**
 * 保存应用版本信息。
 */
class AppInfoSnapshotSaver(
    private val snapshot: AppInfoSnapshot,
    private val database: AnalyticsStore
) {

    /**
     * 保存应用版本到表，该指纹已存在时不重复保存。
     */
    suspend fun save() {
        val fp = snapshot.fingerprint()
        if (database.snapshotDao.getByFingerprint(fp) == null) {
            OpLogUtil.d("[OP-BI] 保持版本信息: ")
            database.snapshotDao.insert(
                AppInfoSnapshotEntity(
                    fingerprint = fp,
                    snapshotJson = snapshot.toJson()
                )
            )
        }
    }
}
