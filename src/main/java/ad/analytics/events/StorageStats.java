/*
 * Immutable pair of event counts from a database, the total and the pending number, compared by
 * value and printed field by field.
 */
package ad.analytics.events;

public final class StorageStats {

    public final int totalEventsInDatabase;
    public final int pendingEventsInDatabase;

    public StorageStats(int totalEventsInDatabase, int pendingEventsInDatabase) {
        this.totalEventsInDatabase = totalEventsInDatabase;
        this.pendingEventsInDatabase = pendingEventsInDatabase;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // The instanceof test also turns away null, so equals(null) returns false without a cast.
        if (!(other instanceof StorageStats)) return false;
        StorageStats o = (StorageStats) other;
        return totalEventsInDatabase == o.totalEventsInDatabase
                && pendingEventsInDatabase == o.pendingEventsInDatabase;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the value itself, so this is total * 31 + pending; for example
        // (2, 3) hashes to 65, and equal objects always hash alike.
        return Integer.hashCode(totalEventsInDatabase) * 31
                + Integer.hashCode(pendingEventsInDatabase);
    }

    @Override
    public String toString() {
        return "StorageStats(totalEventsInDatabase=" + totalEventsInDatabase
                + ", pendingEventsInDatabase=" + pendingEventsInDatabase + ')';
    }
}
