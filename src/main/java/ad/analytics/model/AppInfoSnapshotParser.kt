/*
 * Parses persisted JSON with AppInfoSnapshot's own Gson instance. It catches Throwable, so errors
 * as well as exceptions give null.
 */
package ad.analytics.model

import com.game.opsdk.analytic.core.model.AppInfoSnapshot

/**
 * AppInfoSnapshotParser.kt
 * 应用信息快照解析器
 * 将本地持久化的 JSON 解析为 AppInfoSnapshot，解析失败时返回 null
 */
internal object AppInfoSnapshotParser {
    fun parseSnapshot(json: String): AppInfoSnapshot? = try {
        AppInfoSnapshot.gson.fromJson(json, AppInfoSnapshot::class.java)
    } catch (_: Throwable) {
        null
    }
}
