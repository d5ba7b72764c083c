/*
 * Updates the stored status of a batch of events once, off the caller's thread, by passing them
 * with the storage's repository to EventUploadStatusUpdater. It then logs success or failure and
 * does not rethrow.
 */
package ad.analytics.events

import ad.analytics.data.EventUploadStatusUpdater
import ad.analytics.model.EventStatus
import com.game.opsdk.utils.log.OpLogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EventStatusUpdateJob(
    private val storage: EventStorage,
    private val events: Map<String, Int>
) {
    suspend operator fun invoke() {
        try {
            withContext(Dispatchers.IO) {
                EventUploadStatusUpdater(
                    pendingEvents = LinkedHashMap(events),
                    sourceDatabase = storage.repository
                ).update()
            }
            OpLogUtil.d("StorageManager", "Updated ${events.size} events status and retryCount in database -> ${EventStatus.RETRYING}")
        } catch (e: Exception) {
            OpLogUtil.e("StorageManager", "Failed to update events status and retryCount: ${events.size} events", e)
        }
    }
}
