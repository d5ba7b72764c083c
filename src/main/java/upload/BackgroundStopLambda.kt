/*
 * Stops the manager's timer and logs the app's move to background.
 */
package upload

import com.game.opsdk.utils.log.OpLogUtil

internal class BackgroundStopLambda(
	private val manager: UploadManager
) : suspend () -> Unit {
	override suspend fun invoke() {
		manager.stopTimer()
		OpLogUtil.d("UploadManager", "[lifecycle] 应用进入后台，停止任务")
	}
}
