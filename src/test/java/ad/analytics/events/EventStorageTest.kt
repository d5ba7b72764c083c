package ad.analytics.events

import ad.analytics.data.AnalyticsStore
import ad.analytics.model.AnalyticsEventRecord
import ad.analytics.model.EventPriority
import ad.analytics.model.EventStatus
import com.game.opsdk.analytic.core.model.AnalyticsEvent
import com.game.opsdk.analytic.core.model.EventProperty
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventStorageTest {

    @Test
    fun storedEventLoadsBackAndIsDeletedOnSuccess() = runBlocking {
        val storage = EventStorage(AnalyticsStore.provider.getStore(RuntimeEnvironment.getApplication()), true, 100, 7)
        val event = AnalyticsEvent(eventName = "level_up", src = 102, eventTimestamp = 5L,
            eventParams = mapOf("level" to "3"), eventProperty = EventProperty(sesId = "s1"))
        storage.storeEvent(AnalyticsEventRecord(event.eventId, event, null, EventPriority.NORMAL,
            EventStatus.PENDING, 0, 3, System.currentTimeMillis(), null))

        val loaded = storage.loadPendingEvents(emptySet(), false, 10).single()
        assertEquals("level_up", loaded.event.eventName)
        assertEquals("s1", loaded.event.eventProperty.sesId)
        assertEquals(mapOf("level" to "3"), loaded.event.eventParams)
        assertEquals(1, storage.loadStats().pendingEventsInDatabase)

        storage.updateStatus(EventStatus.SUCCESS, listOf(event.eventId))
        assertEquals(0, storage.loadStats().totalEventsInDatabase)
    }
}
