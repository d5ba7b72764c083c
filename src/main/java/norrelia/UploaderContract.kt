/*
 * Uploads an EventBundle by suspending call, answered by a sealed result: a single success object
 * or a failure with a text reason.
 */
package norrelia

import com.game.opsdk.analytic.core.model.EventBundle

/** 事件包上传器。 */
interface UploaderContract {
    suspend fun upload(bundle: EventBundle): UploadResult
}

sealed class UploadResult

object UploadSuccess : UploadResult()

data class UploadFailure(val reason: String) : UploadResult()
