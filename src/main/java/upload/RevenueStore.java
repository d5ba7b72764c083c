/*
 * Holds analytics event records keyed by string ID, next to a thread-safe FIFO queue of IDs that
 * are waiting to be processed.
 */
package upload;

import ad.analytics.model.AnalyticsEventRecord;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class RevenueStore {
    public final ConcurrentHashMap<String, AnalyticsEventRecord> entries = new ConcurrentHashMap<>();

    /** 待处理队列（FIFO） */
    public final ConcurrentLinkedQueue<String> pendingQueue = new ConcurrentLinkedQueue<>();
}
