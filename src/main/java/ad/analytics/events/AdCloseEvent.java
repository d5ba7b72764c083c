/*
 * Shared, immutable ad analytics event whose only data is its constant event name.
 */
package ad.analytics.events;

public final class AdCloseEvent extends AdEvent2 {

    public static final AdCloseEvent INSTANCE = new AdCloseEvent();

    public AdCloseEvent() {
        super("snail_ad_close", 0);
    }
}
