/*
 * Checks how GlobalEventHub fans work out to its registered sessions, task groups, loaders and
 * cache bindings. Session events become tasks on each session's queue, unless that session's
 * tracking is disabled. Log entries are also dropped when below the session's level. A task
 * trigger queues one dispatch per group and posts one runnable per host. startLoading starts only
 * idle loaders. refreshCache tells listeners first, then prunes storage down to keys in use.
 */
package com.elvovia.ad.internal.hub.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elvovia.ad.internal.AdSession;
import com.elvovia.ad.internal.CacheRequest;
import com.elvovia.ad.internal.PageLoader;
import com.elvovia.ad.internal.beacon.BeaconEvent;
import com.elvovia.ad.internal.beacon.BeaconMessage;
import com.elvovia.ad.internal.beacon.BeaconNotice;
import com.elvovia.ad.internal.bgtask.BeaconEventTask;
import com.elvovia.ad.internal.bgtask.BeaconMessageTask;
import com.elvovia.ad.internal.bgtask.BeaconNoticeTask;
import com.elvovia.ad.internal.bgtask.LogEntryTask;
import com.elvovia.ad.internal.bgtask.TaskDispatch;
import com.elvovia.ad.internal.bgtask.TaskGroup;
import com.elvovia.ad.internal.bgtask.TaskHost;
import com.elvovia.ad.internal.bgtask.TaskQueue;
import com.elvovia.ad.internal.bgtask.TaskRunnable;
import com.elvovia.ad.internal.bgtask.TaskTrigger;
import com.elvovia.ad.internal.cache.CacheBinding;
import com.elvovia.ad.internal.cache.CacheEntry;
import com.elvovia.ad.internal.cache.CacheRecord;
import com.elvovia.ad.internal.cache.CacheStore;
import com.elvovia.ad.internal.logger.LogEntry;
import com.elvovia.ad.internal.tracking_data.TrackingData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.junit.Test;

public class GlobalEventHubTest {

	/**
	 * JUnit builds a new test object for each test, so each test starts with an empty hub.
	 */
	private final GlobalEventHub hub = new GlobalEventHub();

	/**
	 * Each session gets its own queue and the INFO level, which is the level the log-entry cases
	 * rely on.
	 */
	private AdSession addSession(TrackingData trackingData) {
		AdSession session = new AdSession(new TaskQueue("queue"), "context", "config", Level.INFO);
		session.trackingData = trackingData;
		hub.sessions.add(session);
		return session;
	}

	@Test
	public void sessionEventsReachEveryTrackingSession() {
		// A session whose trackingData is still null is treated like one with tracking enabled.
		AdSession noTrackingYet = addSession(null);
		AdSession enabled = addSession(new TrackingData(false));
		BeaconMessage message = new BeaconMessage();
		BeaconMessage broadcast = new BeaconMessage();
		BeaconNotice notice = new BeaconNotice();
		BeaconEvent event = new BeaconEvent();
		LogEntry atLevel = new LogEntry(Level.INFO);
		LogEntry above = new LogEntry(Level.SEVERE);

		hub.sendBeaconMessage(message);
		hub.broadcastBeaconMessage(broadcast);
		hub.sendBeaconNotice(notice);
		hub.sendBeaconEvent(event);
		hub.sendLogEntry(new LogEntry(Level.FINE));
		hub.sendLogEntry(atLevel);
		hub.sendLogEntry(above);

		for (AdSession session : new AdSession[] {noTrackingYet, enabled}) {
			List<Object> tasks = new ArrayList<>(session.taskQueue.tasks);
			// Seven sends, minus the dropped FINE entry, leaves six tasks, in send order.
			assertEquals(6, tasks.size());
			BeaconMessageTask first = (BeaconMessageTask) tasks.get(0);
			assertSame(message, first.message);
			assertSame(session.context, first.context);
			assertSame(session.config, first.config);
			// The broadcast also arrives as a BeaconMessageTask.
			assertSame(broadcast, ((BeaconMessageTask) tasks.get(1)).message);
			assertSame(notice, ((BeaconNoticeTask) tasks.get(2)).notice);
			assertSame(event, ((BeaconEventTask) tasks.get(3)).event);
			// the FINE entry is below the session's INFO level and is dropped
			assertSame(atLevel, ((LogEntryTask) tasks.get(4)).entry);
			assertSame(above, ((LogEntryTask) tasks.get(5)).entry);
		}
	}

	@Test
	public void sessionWithTrackingDisabledReceivesNothing() {
		// TrackingData(true) marks tracking as disabled, so this session receives none of the five
		// sends.
		AdSession disabled = addSession(new TrackingData(true));
		AdSession enabled = addSession(new TrackingData(false));

		hub.sendBeaconMessage(new BeaconMessage());
		hub.broadcastBeaconMessage(new BeaconMessage());
		hub.sendBeaconNotice(new BeaconNotice());
		hub.sendBeaconEvent(new BeaconEvent());
		hub.sendLogEntry(new LogEntry(Level.SEVERE));

		assertTrue(disabled.taskQueue.tasks.isEmpty());
		// The SEVERE entry is at or above INFO, so all five sends arrive here.
		assertEquals(5, enabled.taskQueue.tasks.size());
	}

	@Test
	public void taskTriggerReachesEveryGroupQueueAndHost() {
		List<Runnable> posted = new ArrayList<>();
		// Two groups of two hosts. All four handlers append to the one posted list, so both the
		// order and the count can be checked.
		TaskGroup[] groups = {new TaskGroup(new TaskQueue("a")), new TaskGroup(new TaskQueue("b"))};
		for (TaskGroup group : groups) {
			group.hosts.add(new TaskHost(new TaskHost.Handler(posted::add)));
			group.hosts.add(new TaskHost(new TaskHost.Handler(posted::add)));
			hub.taskGroups.add(group);
		}
		TaskTrigger trigger = new TaskTrigger();

		hub.sendTaskTrigger(trigger);

		int i = 0;
		for (TaskGroup group : groups) {
			assertEquals(1, group.queue.tasks.size());
			TaskDispatch dispatch = (TaskDispatch) group.queue.tasks.peek();
			assertSame(trigger, dispatch.trigger);
			// Each dispatch carries the trigger and the context of the queue it landed on.
			assertSame(group.queue.context, dispatch.context);
			for (TaskHost host : group.hosts) {
				// Runnables are posted group by group, then host by host, so index i walks the
				// list in that order.
				assertSame(host, ((TaskRunnable) posted.get(i++)).host);
			}
		}
		assertEquals(4, posted.size());
	}

	@Test
	public void startLoadingGivesEachIdleLoaderOneTask() {
		// This loader counts as idle: loaded but not loading.
		PageLoader idle = new PageLoader(new TaskQueue(null));
		idle.loaded = true;
		PageLoader busy = new PageLoader(new TaskQueue(null));
		busy.loading = true;
		hub.loaders.add(idle);
		hub.loaders.add(busy);

		hub.startLoading(5);
		// The second call finds idle already loading, so it adds nothing; the one task keeps the
		// count 5.
		hub.startLoading(7);

		assertTrue(idle.loading);
		assertFalse(idle.loaded);
		assertEquals(1, idle.taskQueue.tasks.size());
		assertEquals(5, ((PageLoader.LoadTask) idle.taskQueue.tasks.peek()).count);
		// A loader that is already loading gets no task.
		assertTrue(busy.taskQueue.tasks.isEmpty());
	}

	@Test
	public void refreshCacheNotifiesEachBindingsHubThenKeepsOnlyInUseKeys() {
		CacheStore withInUse = new CacheStore();
		// Only entries flagged true count as in use, so the kept keys are a, b and d; c and e go.
		withInUse.entries.items.add(new CacheEntry(true, resources("a", "b")));
		withInUse.entries.items.add(new CacheEntry(false, resources("c")));
		withInUse.entries.items.add(new CacheEntry(true, resources("d")));
		withInUse.storage.items.putAll(resources("a", "b", "c", "d", "e"));
		CacheStore noneInUse = new CacheStore();
		noneInUse.entries.items.add(new CacheEntry(false, resources("a")));
		noneInUse.storage.items.putAll(resources("a"));

		// Both bindings report to this second hub, so its one listener receives a record from
		// each.
		GlobalEventHub recordHub = new GlobalEventHub();
		List<CacheRecord> records = new ArrayList<>();
		List<Integer> storageSizeOnRecord = new ArrayList<>();
		recordHub.recordListeners.add(record -> {
			records.add(record);
			// This reads withInUse's storage size while the record is delivered, which shows
			// whether pruning has happened yet.
			storageSizeOnRecord.add(withInUse.storage.items.size());
		});
		hub.cacheBindings.add(new CacheBinding(recordHub, withInUse));
		hub.cacheBindings.add(new CacheBinding(recordHub, noneInUse));
		long before = System.currentTimeMillis();

		hub.refreshCache(new CacheRequest("req"));

		assertEquals(2, records.size());
		for (CacheRecord record : records) {
			assertEquals("req", record.id);
			// Each record takes the request's id and a time taken during the refresh.
			assertTrue(record.time >= before && record.time <= System.currentTimeMillis());
		}
		// the first binding's listeners ran before its store was pruned
		assertEquals(5, (int) storageSizeOnRecord.get(0));
		assertEquals(Set.of("a", "b", "d"), withInUse.storage.items.keySet());
		// A store with no entry in use is emptied completely.
		assertTrue(noneInUse.storage.items.isEmpty());
	}

	/**
	 * Each key maps to a new Object; only the keys are compared.
	 */
	private static Map<String, Object> resources(String... keys) {
		Map<String, Object> map = new HashMap<>();
		for (String key : keys) {
			map.put(key, new Object());
		}
		return map;
	}

}
