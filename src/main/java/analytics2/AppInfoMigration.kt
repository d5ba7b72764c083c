package analytics2

import android.content.Context
import com.game.opsdk.analytic.core.model.AppInfoSnapshot

/** 应用版本变化时处理旧版本待上报事件（保存旧快照并打指纹）：(context, 旧快照, 升级时间)。 */
typealias AppInfoMigration = suspend (context: Context, snapshot: AppInfoSnapshot, upgradeTime: Long) -> Unit
