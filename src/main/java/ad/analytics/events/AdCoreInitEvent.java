/*
 * Shared, immutable analytics event that holds nothing but its constant event name.
 */
package ad.analytics.events;

public final class AdCoreInitEvent extends AdEvent2 {

    public static final AdCoreInitEvent INSTANCE = new AdCoreInitEvent();

    public AdCoreInitEvent() {
        super("snail_ad_core_init", 0);
    }
}
