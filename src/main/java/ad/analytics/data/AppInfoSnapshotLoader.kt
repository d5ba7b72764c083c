/*
 * Builds the app-info map for one fingerprint. A stored snapshot is parsed from its JSON and used
 * when it exists. The live global AppInfo is used instead when the fingerprint is null or blank,
 * when no snapshot row exists, or when parsing gives null.
 */
package ad.analytics.data

import ad.analytics.model.toAnalyticsMap
import ad.analytics.model.AppInfoSnapshotParser
import ad.analytics.model.GlobalEventParam
import com.game.opsdk.analytic.core.model.AppInfo
import com.game.opsdk.core.param.SdkRuntimeParam

/**
 * 载入当前应用信息快照类。
 * 该类优先使用已提交的版本快照，缺失时降级到实时 AppInfo。
 */
class AppInfoSnapshotLoader(
    private val fingerprint: String?,
    private val database: AnalyticsStore
) {
    /**
     * 载入应用信息 Map。
     * @return 快照中的应用信息，缺失时返回当前运行期应用信息，均不可用时返回 null。
     */
    suspend fun load(): Map<String, Any?>? {
        if (fingerprint.isNullOrBlank()) {
            return appInfoMap()
        }
        val snapshotJson = database.snapshotDao.getByFingerprint(fingerprint)?.snapshotJson
        return snapshotJson?.let { AppInfoSnapshotParser.parseSnapshot(it) }?.toMap() ?: appInfoMap()
    }

    private fun appInfoMap(): Map<String, Any?>? {
        val globalEventParam = GlobalEventParam.getInstance()
        val appInfo = globalEventParam.appInfo
        // Sets the runtime ad SDK version on the AppInfo before it is converted; if AppInfo is
        // null, the result is null.
        appInfo?.adsdkVersion = SdkRuntimeParam.adSdkVersion
        return appInfo?.let { AppInfo.toAnalyticsMap(it) }
    }
}
