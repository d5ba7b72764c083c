package upload;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class RevenueStore {
    /**
     * Concurrent collections let several threads read and write without outside locking.
     */
    public final ConcurrentHashMap entries = new ConcurrentHashMap();

    /** 待处理队列（FIFO） */
    public final ConcurrentLinkedQueue pendingQueue = new ConcurrentLinkedQueue();
}
