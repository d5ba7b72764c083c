/*
 * Loops while the scope is active and the manager is foreground: waits the flush interval, calls
 * triggerCheck, then stores the current time in lastFlushMs.
 */
package upload

import com.game.opsdk.utils.log.OpLogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class FlushTimerLambda(
	private val manager: UploadManager
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		while (scope.isActive && manager.foreground) {
			delay(manager.config.batchConfig.flushIntervalMs)
			// Foreground is rechecked after the delay, so going to background mid-wait skips the
			// check.
			if (!manager.foreground) {
				OpLogUtil.d("UploadManager", "[sched] 进入后台，结束定时循环")
				return
			}
			OpLogUtil.d("UploadManager", "[sched] 定时器触发")
			// 触发统一检测
			manager.triggerCheck()
			manager.lastFlushMs.set(System.currentTimeMillis())
		}
	}
}
