/*
 * Shared, immutable analytics event whose sole state is the constant name given to the
 * one-argument constructor.
 */
package ad.analytics.events;

public final class AppHarborCacheRemoveEvent extends AdEvent2 {

    public static final AppHarborCacheRemoveEvent INSTANCE = new AppHarborCacheRemoveEvent();

    public AppHarborCacheRemoveEvent() {
        super("adc_appharbr_cache_remove");
    }
}
