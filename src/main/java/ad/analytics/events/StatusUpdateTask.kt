/*
 * Applies an upload result to a list of event IDs on the IO dispatcher. A SUCCESS result deletes
 * the rows, and any other status writes its code to all of them.
 */
package ad.analytics.events

import ad.analytics.data.DeleteEventsByIdsJob
import ad.analytics.data.EventIdsUploadStatusUpdater
import ad.analytics.model.EventStatus
import com.game.opsdk.utils.log.OpLogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes successfully uploaded events; otherwise stores the new upload status of the events.
 */
class StatusUpdateTask(
    private val status: EventStatus,
    private val repository: EventStorage,
    private val events: ArrayList<String>,
) {
    suspend fun run() {
        // Any exception is logged and swallowed, so run returns normally and the caller is not
        // told that the update failed.
        try {
            if (status == EventStatus.SUCCESS) {
                withContext(Dispatchers.IO) {
                    DeleteEventsByIdsJob(repository.repository, events).invoke()
                }
                OpLogUtil.d("StorageManager", "Deleted ${events.size} events from database")
            } else {
                withContext(Dispatchers.IO) {
                    // Events that did not succeed keep their rows; every ID in the list gets the
                    // same status code.
                    EventIdsUploadStatusUpdater(repository.repository, events, status.code).update()
                }
                OpLogUtil.d("StorageManager", "Updated ${events.size} events status in database -> $status")
            }
        } catch (e: Exception) {
            OpLogUtil.e("StorageManager", "Failed to update events status: ${events.size} events", e)
        }
    }
}
