package upload

import com.game.opsdk.utils.log.OpLogUtil
import kotlin.coroutines.cancellation.CancellationException

/**
 * 首次启动恢复。
 */
internal class RecoveryStartAction(
	private val manager: UploadManager
) : suspend () -> Unit {

	/**
	 * If recover throws, ensureTimer is skipped; the error is logged and not rethrown, except cancellation.
	 */
	override suspend fun invoke() {
		try {
			OpLogUtil.d("UploadManager", "[recovery] 首次启动恢复任务")
			manager.recover()
			// 确保定时器已启动
			manager.ensureTimer()
		} catch (e: CancellationException) {
			throw e
		} catch (e: Exception) {
			OpLogUtil.e("UploadManager", "[recovery] 恢复任务启动失败", e)
		}
	}
}
