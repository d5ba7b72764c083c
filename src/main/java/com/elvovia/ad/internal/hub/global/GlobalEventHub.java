/*
 * Fans out hub events to registered listeners, each through the listener's own background queue
 * rather than on the caller's thread. Beacon messages, notices, events and log entries go to every
 * session whose tracking data is not disabled, and log entries are also filtered by level. Task
 * triggers go to every task group and wake each of its hosts. Loading requests start every idle
 * loader, and cache refreshes notify record listeners and prune each bound store. All lists are
 * copy-on-write, so a broadcast iterates a snapshot and does not see listeners added or removed
 * during it until the next call.
 */
package com.elvovia.ad.internal.hub.global;

import com.elvovia.ad.TimeUtils;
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
import com.elvovia.ad.internal.util.ItemCollection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GlobalEventHub {

	public final CopyOnWriteArrayList<PageLoader> loaders = new CopyOnWriteArrayList<>();
	/**
	 * Each element must be a CacheBinding, since refreshCache casts every listener to it; any
	 * other implementation throws ClassCastException during a refresh.
	 */
	public final CopyOnWriteArrayList<CacheBindingListener> cacheBindings = new CopyOnWriteArrayList<>();
	public final CopyOnWriteArrayList<RecordListener> recordListeners = new CopyOnWriteArrayList<>();
	/**
	 * Each element must be an AdSession, since every send method casts its listeners to it; any
	 * other SessionListener throws ClassCastException mid-broadcast.
	 */
	public final CopyOnWriteArrayList<SessionListener> sessions = new CopyOnWriteArrayList<>();
	public final CopyOnWriteArrayList eventListeners = new CopyOnWriteArrayList<>();
	public final CopyOnWriteArrayList fetchListeners = new CopyOnWriteArrayList<>();
	public final CopyOnWriteArrayList pendingRequests = new CopyOnWriteArrayList<>();
	public final CopyOnWriteArrayList<TaskGroup> taskGroups = new CopyOnWriteArrayList<>();

	/**
	 * One dispatch, carrying that queue's context, is enqueued per group before any host runnable
	 * is posted. Each host's handler is then posted a runnable, so the dispatch is already in the
	 * queue when those runnables are scheduled.
	 */
	public void sendTaskTrigger(TaskTrigger trigger) {
		for (final TaskGroup group : taskGroups) {
			TaskQueue queue = group.queue;
			queue.enqueue(new TaskDispatch(trigger, queue.context));
			for (final TaskHost host : group.hosts) {
				host.handler.post(new TaskRunnable(host));
			}
		}
	}

	public void sendBeaconMessage(BeaconMessage message) {
		for (final SessionListener listener : sessions) {
			AdSession session = (AdSession) listener;
			// The disabled check holds the session lock, and continue releases it. The enqueue
			// below runs only after the lock is released.
			synchronized (session.lock) {
				TrackingData trackingData = session.trackingData;
				if (trackingData != null && trackingData.isDisabled()) {
					continue;
				}
			}
			session.taskQueue.enqueue(new BeaconMessageTask(message, session.context, session.config));
		}
	}

	/**
	 * Each idle loader gets its own task built from count; loaders already loading are left alone
	 * and never see this count.
	 */
	public void startLoading(int count) {
		for (final PageLoader loader : loaders) {
			synchronized (loader.lock) {
				// skip loaders that are already loading
				if (loader.loading) {
					continue;
				}
				// Both flags are set inside the lock, so two concurrent calls cannot both see
				// loading as false and enqueue twice for the same loader.
				loader.loading = true;
				loader.loaded = false;
			}
			loader.taskQueue.enqueue(loader.createTask(count));
		}
	}

	public void refreshCache(CacheRequest request) {
		for (final CacheBindingListener listener : cacheBindings) {
			CacheBinding binding = (CacheBinding) listener;
			GlobalEventHub hub = binding.eventHub;
			// A fresh record, stamped with the current wall-clock time, is built for each binding
			// and delivered to the record listeners of the binding's own hub, which need not be
			// this one.
			CacheRecord record = new CacheRecord(request.id, System.currentTimeMillis());
			for (final RecordListener recordListener : hub.recordListeners) {
				recordListener.onRecord(record);
			}
			CacheStore store = binding.cacheStore;
			synchronized (store) {
				// collect the keys of all entries still in use and keep only those
				HashSet keys = new HashSet<>();
				ItemCollection collection = store.entries;
				ArrayList<CacheEntry> entries = new ArrayList<>();
				// The entries are copied and scanned under the store lock, and the key set is the
				// union of resource keys over in-use entries only. For example, in-use entries
				// with keys {a,b} and {b,c}, plus an idle entry with {d}, give {a,b,c}, so d is
				// dropped.
				collection.copyTo(entries);
				for (final CacheEntry entry : entries) {
					if (entry.inUse) {
						keys.addAll(entry.resources.keySet());
					}
				}
				store.storage.retainKeys(keys);
			}
		}
	}

	public void broadcastBeaconMessage(BeaconMessage message) {
		for (final SessionListener listener : sessions) {
			AdSession session = (AdSession) listener;
			synchronized (session.lock) {
				TrackingData trackingData = session.trackingData;
				if (trackingData != null && trackingData.isDisabled()) {
					continue;
				}
			}
			session.taskQueue.enqueue(new BeaconMessageTask(message, session.context, session.config));
		}
	}

	public void sendLogEntry(LogEntry entry) {
		for (final SessionListener listener : sessions) {
			AdSession session = (AdSession) listener;
			// Because && binds tighter than ||, an entry is skipped when tracking is disabled or
			// when the session's level value exceeds the entry's. With a session value of 2, an
			// entry of value 1 is skipped while values of 2 and above are queued.
			synchronized (session.lock) {
				TrackingData trackingData = session.trackingData;
				// skip entries below the session's log level
				if (trackingData != null && trackingData.isDisabled()
						|| TimeUtils.toValue(session.logLevel) > TimeUtils.toValue(entry.level)) {
					continue;
				}
			}
			session.taskQueue.enqueue(new LogEntryTask(entry, session.context, session.config));
		}
	}

	/**
	 * Sessions are filtered as for beacon messages, with no level check; each session gets its own
	 * task built with that session's context and config.
	 */
	public void sendBeaconNotice(BeaconNotice notice) {
		for (final SessionListener listener : sessions) {
			AdSession session = (AdSession) listener;
			synchronized (session.lock) {
				TrackingData trackingData = session.trackingData;
				if (trackingData != null && trackingData.isDisabled()) {
					continue;
				}
			}
			session.taskQueue.enqueue(new BeaconNoticeTask(notice, session.context, session.config));
		}
	}

	/**
	 * The filter and per-session task are the same as for notices, built as a BeaconEventTask.
	 */
	public void sendBeaconEvent(BeaconEvent event) {
		for (final SessionListener listener : sessions) {
			AdSession session = (AdSession) listener;
			synchronized (session.lock) {
				TrackingData trackingData = session.trackingData;
				if (trackingData != null && trackingData.isDisabled()) {
					continue;
				}
			}
			session.taskQueue.enqueue(new BeaconEventTask(event, session.context, session.config));
		}
	}

}
