/*
 * Shared, immutable analytics event identified solely by its fixed name, reused via INSTANCE.
 */
package ad.analytics.events;

public final class AdRequestEvent extends AdEvent2 {

    public static final AdRequestEvent INSTANCE = new AdRequestEvent();

    public AdRequestEvent() {
        super("snail_ad_request", 0);
    }
}
