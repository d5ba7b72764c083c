/*
 * Groups the analytics event DAO and the app-info snapshot DAO, both fixed at construction, into
 * one holder; a static volatile field can hold a shared instance, and two static helper objects
 * are created when the class loads.
 */
package ad.analytics.data;

import com.game.opsdk.analytic.core.database.AnalyticsEventDao;
import com.game.opsdk.analytic.core.database.AppInfoSnapshotDao;

public final class AnalyticsStore {
    public static volatile AnalyticsStore instance;
    public static final AnalyticsStoreCompanion lock = new AnalyticsStoreCompanion();
    public static final AnalyticsStoreProvider provider = new AnalyticsStoreProvider();
    public final AnalyticsEventDao eventDao;
    public final AppInfoSnapshotDao snapshotDao;

    public AnalyticsStore(
            final AnalyticsEventDao eventDao,
            final AppInfoSnapshotDao snapshotDao) {
        this.eventDao = eventDao;
        this.snapshotDao = snapshotDao;
    }

}
