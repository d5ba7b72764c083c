/*
 * Shared, immutable analytics event identified only by its fixed name, exposed through INSTANCE.
 */
package ad.analytics.events;

public final class AdCoreInitErrorEvent extends AdEvent2 {

    public static final AdCoreInitErrorEvent INSTANCE = new AdCoreInitErrorEvent();

    public AdCoreInitErrorEvent() {
        super("snail_ad_core_init_error", 0);
    }
}
