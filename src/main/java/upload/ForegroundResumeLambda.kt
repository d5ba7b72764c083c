/*
 * On resume, starts the timer and runs one immediate check only when the manager reports pending
 * events; otherwise it just logs.
 */
package upload

import com.game.opsdk.utils.log.OpLogUtil

internal class ForegroundResumeLambda(
	private val manager: UploadManager
) : suspend () -> Unit {
	override suspend fun invoke() {
		if (!manager.hasPendingEvents()) {
			OpLogUtil.d("UploadManager", "[lifecycle] 回到前台，无待上报数据，未启动定时器")
			return
		}
		manager.ensureTimer()
		// 启动后立即触发一次检测
		manager.triggerCheck()
		OpLogUtil.d("UploadManager", "[lifecycle] 回到前台，已重启定时器")
	}
}
